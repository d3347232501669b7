"""Stand-in for the location API server: answers the app's changeLocation POST on this machine.

Start it with `python3 stubs/location_api.py`; it listens where APIHandler.BASE_URL points and looks
the passcode up in stubs/locations.json beside it.
"""
import json
import os
from http.server import BaseHTTPRequestHandler, HTTPServer

HOST, PORT = "127.0.0.1", 8765
DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "locations.json")


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/changeLocation":
            self.send_error(404)
            return
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        with open(DATA) as f:
            locations = json.load(f)
        match = next((l for l in locations if l["passcode"] == body.get("passcode")), None)
        reply = {"result": "success", "location": match} if match else {"result": "fail"}
        data = json.dumps(reply).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    print(f"location API stand-in on http://{HOST}:{PORT}/changeLocation")
    HTTPServer((HOST, PORT), Handler).serve_forever()
