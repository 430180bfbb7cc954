#!/usr/bin/env python3
# Stand-in for the taxi order server, which can't be had here. It takes POST /orders with an order
# as JSON, answers 400 when it is not one, else gives it a new id, prints it and answers 201.
# Usage: python3 stubs/order_server.py [port]   (listens on 127.0.0.1, port 5000 by default)
import itertools
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

FIELDS = ('address', 'phone', 'latitude', 'longitude', 'token', 'status')
ids = itertools.count(1)


class Orders(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != '/orders':
            return self.answer(404, {})
        try:
            order = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))))
        except ValueError:
            order = None
        if not isinstance(order, dict) or any(order.get(field) is None for field in FIELDS):
            return self.answer(400, {'error': 'not an order'})
        order['id'] = next(ids)
        print('order', json.dumps(order, ensure_ascii=False), flush=True)
        self.answer(201, order)

    def answer(self, code, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


HTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 5000), Orders).serve_forever()
