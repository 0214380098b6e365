#!/usr/bin/env python3
"""STAND-IN for the VelvaVan sync server, which can't be had here (standard library only).

A registry of device tokens, each with a deadline: its last check-in plus `interval_seconds`.
  POST /api/heartbeat   the device's stage (active until the deadline, then stage_1_blackout,
                        stage_2_lock_alert and stage_3_shred_dispatch after each further
                        `stage_span_seconds`), next_deadline_at, server_time and its settings
  POST /api/check-in    sets a new deadline (now + interval) and answers like a heartbeat
An unknown or missing bearer token gets 401 with a `message`. plan_tier is always "free".

With --dns-port it also answers DNS over UDP on 127.0.0.1 from the settings' `dns_records`
(name -> IPv4), NXDOMAIN for other names: the upstream resolver for the shield on a machine
without one.

    python3 stubs/sync_server.py --port 8765 --settings stubs/sync_settings.json [--dns-port 5353]
"""
import argparse
import json
import socket
import threading
import time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

STAGES = ["stage_1_blackout", "stage_2_lock_alert", "stage_3_shred_dispatch"]


def iso(epoch_seconds):
    return datetime.fromtimestamp(epoch_seconds, timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%f")[:-3] + "Z"


class Registry:
    def __init__(self, settings):
        self.interval = settings.get("interval_seconds", 300)
        self.span = settings.get("stage_span_seconds", 120)
        self.devices = settings["devices"]
        started = time.time()
        self.deadlines = {token: started + self.interval for token in self.devices}
        self.lock = threading.Lock()

    def body(self, token, now):
        overdue = now - self.deadlines[token]
        stage = "active" if overdue < 0 else STAGES[min(int(overdue // self.span), len(STAGES) - 1)]
        body = dict(self.devices[token])
        # Billing is not part of this stand-in: every device is on the unpaid plan.
        body.update(stage=stage, next_deadline_at=iso(self.deadlines[token]), server_time=iso(now), plan_tier="free")
        return body

    def heartbeat(self, token):
        with self.lock:
            return self.body(token, time.time())

    def check_in(self, token):
        with self.lock:
            now = time.time()
            self.deadlines[token] = now + self.interval
            return self.body(token, now)


def handler_for(registry):
    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            self.rfile.read(int(self.headers.get("Content-Length") or 0))
            auth = self.headers.get("Authorization", "")
            token = auth[len("Bearer "):] if auth.startswith("Bearer ") else None
            routes = {"/api/heartbeat": registry.heartbeat, "/api/check-in": registry.check_in}
            if self.path not in routes:
                return self.reply(404, {"message": "No such endpoint"})
            if token not in registry.devices:
                return self.reply(401, {"message": "Unknown device token"})
            self.reply(200, routes[self.path](token))

        def reply(self, code, body):
            data = json.dumps(body).encode()
            self.send_response(code)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

    return Handler


def serve_dns(port, records):
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind(("127.0.0.1", port))
    while True:
        query, peer = sock.recvfrom(512)
        labels, i = [], 12
        while query[i]:
            labels.append(query[i + 1:i + 1 + query[i]].decode("ascii", "replace"))
            i += 1 + query[i]
        question = query[12:i + 5]
        address = records.get(".".join(labels).lower())
        flags = bytes([0x80 | (query[2] & 0x01), 0x80 if address else 0x83])
        answer = b""
        if address:
            answer = b"\xc0\x0c\x00\x01\x00\x01\x00\x00\x00\x3c\x00\x04" + socket.inet_aton(address)
        header = query[:2] + flags + b"\x00\x01" + (b"\x00\x01" if address else b"\x00\x00") + b"\x00\x00\x00\x00"
        sock.sendto(header + question + answer, peer)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--settings", default="stubs/sync_settings.json")
    parser.add_argument("--dns-port", type=int)
    args = parser.parse_args()
    with open(args.settings) as f:
        settings = json.load(f)
    if args.dns_port:
        threading.Thread(target=serve_dns, args=(args.dns_port, settings.get("dns_records", {})), daemon=True).start()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), handler_for(Registry(settings)))
    print(f"sync server on http://127.0.0.1:{args.port}, tokens: {', '.join(settings['devices'])}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
