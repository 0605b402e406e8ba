#!/usr/bin/env python3
"""Stand-in for the aplicativo's api.php, the one call that GarveTia makes:
GET .../api.php?action=poll_state&auth_token=...&region=...
It re-reads data.json (beside this file) on every request, so alerts and rides added to the file
while the app runs are seen on its next poll. Listens on 127.0.0.1 only.
Usage: python3 stubs/api_server.py [port]   (default 8765)"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")


def poll_state(token, region):
    with open(DATA, encoding="utf-8") as f:
        data = json.load(f)
    user = next((u for u in data["usuarios"] if token and u["token"] == token), None)
    if user is None:
        return {"ok": False}
    alerts = [a for a in data["alertas"] if a["region"] == region and a["activa"]]
    rides = [s for s in data["solicitudes"] if s["region"] == region and s["estado"] == "abierta"]
    return {
        "ok": True,
        "user": {"id": user["id"]},
        "alertas_activas": sorted(alerts, key=lambda a: a["id"], reverse=True),
        "solicitudes_zona": rides,
    }


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if not url.path.endswith("api.php") or query.get("action") != "poll_state":
            self.send_error(404)
            return
        body = json.dumps(poll_state(query.get("auth_token", ""), query.get("region", "")),
                          ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
