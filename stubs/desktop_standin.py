#!/usr/bin/env python3
"""Stand-in for the Voice2Text desktop program (the maker's, which can't be had here).

It speaks the app's line protocol (one JSON object a line, UTF-8, see net/ProtocolMessages.kt)
and, instead of typing into the focused window, keeps that window's text and prints it after
each change. On each connection it sends `welcome` (server "Voice2Text"); `ping` gets `pong`
with the same `ts`; `text` sets the text to type, `commit` types it (and Enter when
`press_enter`), `clear` drops it, `key` presses backspace or enter; each is acknowledged with
`ack`; a line it can't read gets `error`; `bye` ends the connection.

    python3 stubs/desktop_standin.py [--host 0.0.0.0] [--port 47823]
"""
import argparse
import json
import socketserver
import threading

lock = threading.Lock()
window = ""   # what has been typed into the focused window
pending = ""  # the text that the next commit types


def show(event):
    print(f"{event}: {json.dumps(window, ensure_ascii=False)}", flush=True)


def handle(msg):
    """Applies one message; returns the reply, or None to end the connection."""
    global window, pending
    kind = msg.get("type")
    if kind == "ping":
        return {"type": "pong", "ts": msg.get("ts", 0)}
    if kind == "bye":
        return None
    with lock:
        if kind == "hello":
            print(f"hello from {msg.get('client')} {msg.get('version')}", flush=True)
        elif kind == "text" and isinstance(msg.get("content"), str):
            pending = msg["content"]
        elif kind == "commit":
            window += pending + ("\n" if msg.get("press_enter") else "")
            pending = ""
        elif kind == "clear":
            pending = ""
        elif kind == "key" and msg.get("name") == "backspace":
            window = window[:-1]
        elif kind == "key" and msg.get("name") == "enter":
            window += "\n"
        else:
            return {"type": "error", "code": "bad_message", "message": f"cannot handle {json.dumps(msg)}"}
        if kind != "hello":
            show(kind)
    return {"type": "ack", "of": kind}


class Connection(socketserver.StreamRequestHandler):
    def send(self, obj):
        self.wfile.write((json.dumps(obj, ensure_ascii=False) + "\n").encode("utf-8"))
        self.wfile.flush()

    def handle(self):
        with lock:  # one line at a time, not run into another thread's
            print(f"connected {self.client_address[0]}:{self.client_address[1]}", flush=True)
        self.send({"type": "welcome", "server": "Voice2Text", "version": "stand-in", "protocol": 1})
        try:
            for raw in self.rfile:
                try:
                    msg = json.loads(raw.decode("utf-8"))
                except ValueError:
                    msg = None
                if not isinstance(msg, dict):
                    self.send({"type": "error", "code": "bad_json", "message": "not a JSON object"})
                    continue
                reply = handle(msg)
                if reply is None:
                    break
                self.send(reply)
        except OSError:
            pass
        with lock:
            print(f"closed {self.client_address[0]}:{self.client_address[1]}", flush=True)


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--host", default="0.0.0.0")
    parser.add_argument("--port", type=int, default=47823)
    args = parser.parse_args()
    with Server((args.host, args.port), Connection) as server:
        host, port = server.server_address[:2]
        print(f"listening on {host}:{port}", flush=True)
        server.serve_forever()
