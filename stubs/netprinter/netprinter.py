#!/usr/bin/env python3
"""Network printer stand-in: replaces a raw TCP (port 9100 style) receipt printer on the network.

It listens on a port on 127.0.0.1; each connection is one job, and the bytes it sends until it
closes are appended to the output file, with one line printed per job. Connections that send
nothing (the app's reachability checks) are not jobs.

    python3 stubs/netprinter/netprinter.py --port 9101 --out /tmp/net.bin
"""
import argparse
import socketserver
import threading

lock = threading.Lock()
jobs = 0


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=9101)
    ap.add_argument("--out", required=True, help="file the received bytes are appended to")
    args = ap.parse_args()

    class Job(socketserver.BaseRequestHandler):
        def handle(self):
            global jobs
            data = b"".join(iter(lambda: self.request.recv(65536), b""))
            if not data:
                return
            with lock:
                with open(args.out, "ab") as f:
                    f.write(data)
                jobs += 1
                print(f"job {jobs}: {len(data)} bytes from {self.client_address[0]}:{self.client_address[1]}", flush=True)

    socketserver.ThreadingTCPServer.allow_reuse_address = True
    with socketserver.ThreadingTCPServer(("127.0.0.1", args.port), Job) as server:
        print(f"network printer on 127.0.0.1:{args.port}, paper {args.out}", flush=True)
        try:
            server.serve_forever()
        except KeyboardInterrupt:
            pass


if __name__ == "__main__":
    main()
