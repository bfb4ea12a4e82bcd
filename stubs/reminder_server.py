#!/usr/bin/env python3
# Stand-in for the reminder server: answers GET /tasks, /result and /done for the "token" header from
# reminders.json; a missing or unknown token gets code 401 and null data.
import json, os
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        with open(os.path.join(os.path.dirname(__file__), "reminders.json")) as f:
            reminder = json.load(f).get(self.headers["token"])
        answer = {"code": 401, "message": "missing or unknown token", "data": None} if reminder is None \
            else {"code": 200, "message": "ok", "data": reminder[self.path[1:]]}
        self.send_response(200)
        self.end_headers()
        self.wfile.write(json.dumps(answer).encode())


HTTPServer(("localhost", 8765), Handler).serve_forever()
