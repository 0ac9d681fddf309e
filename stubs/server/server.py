#!/usr/bin/env python3
"""Print server stand-in.

The app's print agent connects to a vendor's print server, which pairs devices, names their
printers and sends them print jobs. That server is not part of this project; this small program
stands in for it (Python 3 standard library only, plus the `openssl` command for its certificate).
The agent's side of the connection is stubs/mps_agent/agent.c.

    python3 stubs/server/server.py --port 8443 [--host 0.0.0.0] [--state FILE]

It serves wss://HOST:PORT/v1/devices/ws with a self-signed certificate made at start by
`openssl req -x509 -newkey ec` in a temporary folder (the stand-in agent does not verify it).
`--port 0` takes a free port; the first line printed names the address. Devices (their public
key, id, SSN and state) and the printer names and labels are kept in the state file, by default
state.json beside this script, so a trusted device stays trusted across restarts.

Operator console on standard input (end of input quits):
    devices                                   list devices: id, state, pairing code, hello
    pair CODE                                 trust the device showing CODE (spaces ignored)
    revoke ID                                 revoke a device
    name KEY TEXT                             display name of printer KEY
    label KEY W H GAP LANG [flip]             label parameters of printer KEY (mm, 0..255)
    job DEVICE JOBNO TEMPLATE TARGET [--printer KEY] [--locale L] FILE
                                              send FILE's bytes to device id DEVICE as a job
    quit

Protocol: WebSocket (RFC 6455) text frames, one JSON object each, with a "type".
  device -> server
    {"type":"hello","agentVersion":V,"publicKey":KEY,"device":{"manufacturer":..,"model":..,..}}
    {"type":"printers","printers":[{"key":K,"label":L,"online":true|false|null}]}  on connect, on change
    {"type":"result","jobNo":N,"ok":B,"errorCode":C|null,"message":M|null}
  server -> device
    {"type":"pairing","code":"8 chars","expiresAt":EPOCH_SECONDS}   device is not trusted yet
    {"type":"trusted","deviceId":ID,"ssn":"12 digits"}               after hello or `pair`
    {"type":"revoked"}
    {"type":"names","names":{KEY:TEXT}}                              on connect and on change
    {"type":"labels","labels":{KEY:{"widthMm":W,"heightMm":H,"gapMm":G,"lang":L,"flip":B}}}
    {"type":"job","jobNo":N,"template":T,"target":TG,"printer":KEY|null,"locale":L,"data":BASE64}
A device is known by its public key. Jobs go only to trusted devices; the device prints the bytes
and then its configured cut, and answers with a result.
"""
import argparse
import base64
import hashlib
import json
import os
import secrets
import shlex
import socket
import ssl
import struct
import subprocess
import sys
import tempfile
import threading
import time

WS_PATH = "/v1/devices/ws"
WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
CODE_TTL = 600

lock = threading.RLock()
state = {"devices": [], "names": {}, "labels": {}}
conns = {}  # public key -> Conn
state_file = None


def say(text):
    print(text, flush=True)


def save():
    tmp = state_file + ".tmp"
    with open(tmp, "w") as f:
        json.dump(state, f, indent=1)
    os.replace(tmp, state_file)


def device_by(key, value):
    return next((d for d in state["devices"] if d.get(key) == value), None)


class Conn:
    def __init__(self, sock, addr):
        self.sock, self.addr = sock, addr
        self.send_lock = threading.Lock()
        self.key = None  # the device's public key, after hello

    def recv_exact(self, n):
        buf = b""
        while len(buf) < n:
            part = self.sock.recv(n - len(buf))
            if not part:
                raise EOFError
            buf += part
        return buf

    def read_message(self):
        """The next text message (None when the peer closes); answers pings."""
        data = b""
        while True:
            b0, b1 = self.recv_exact(2)
            op, n = b0 & 0x0F, b1 & 0x7F
            if n == 126:
                n = struct.unpack(">H", self.recv_exact(2))[0]
            elif n == 127:
                n = struct.unpack(">Q", self.recv_exact(8))[0]
            mask = self.recv_exact(4) if b1 & 0x80 else b"\0\0\0\0"
            payload = bytes(c ^ mask[i % 4] for i, c in enumerate(self.recv_exact(n)))
            if op == 8:
                return None
            if op == 9:
                self.send_frame(10, payload)
                continue
            if op in (0, 1, 2):
                data += payload
                if b0 & 0x80:
                    return data.decode("utf-8")

    def send_frame(self, op, payload):
        n = len(payload)
        head = bytes([0x80 | op])
        if n < 126:
            head += bytes([n])
        elif n < 65536:
            head += bytes([126]) + struct.pack(">H", n)
        else:
            head += bytes([127]) + struct.pack(">Q", n)
        with self.send_lock:
            self.sock.sendall(head + payload)

    def send(self, msg):
        try:
            self.send_frame(1, json.dumps(msg).encode("utf-8"))
        except OSError:
            pass


def handshake(conn):
    raw = b""
    while b"\r\n\r\n" not in raw:
        part = conn.sock.recv(4096)
        if not part or len(raw) > 16384:
            return False
        raw += part
    lines = raw.split(b"\r\n\r\n")[0].decode("latin-1").split("\r\n")
    parts = lines[0].split()
    headers = {}
    for line in lines[1:]:
        k, _, v = line.partition(":")
        headers[k.strip().lower()] = v.strip()
    key = headers.get("sec-websocket-key")
    if len(parts) < 2 or parts[0] != "GET" or parts[1] != WS_PATH or not key:
        conn.sock.sendall(b"HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
        return False
    accept = base64.b64encode(hashlib.sha1((key + WS_GUID).encode()).digest()).decode()
    conn.sock.sendall(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                       "Sec-WebSocket-Accept: %s\r\n\r\n" % accept).encode())
    return True


def new_code(dev):
    dev["code"] = "".join(secrets.choice(CODE_CHARS) for _ in range(8))
    dev["expiresAt"] = int(time.time()) + CODE_TTL


def label_of(dev):
    return dev.get("id") or ("code " + dev["code"] if dev.get("code") else "device")


def greet(conn, dev):
    """Tells a device where it stands, then the printer names and labels."""
    with lock:
        if dev["state"] == "TRUSTED":
            conn.send({"type": "trusted", "deviceId": dev["id"], "ssn": dev["ssn"]})
        elif dev["state"] == "REVOKED":
            conn.send({"type": "revoked"})
        else:
            if not dev.get("code") or dev["expiresAt"] <= time.time():
                new_code(dev)
            conn.send({"type": "pairing", "code": dev["code"], "expiresAt": dev["expiresAt"]})
        conn.send({"type": "names", "names": state["names"]})
        conn.send({"type": "labels", "labels": state["labels"]})


def on_message(conn, msg):
    kind = msg.get("type")
    with lock:
        dev = device_by("publicKey", conn.key) if conn.key else None
        if kind == "hello":
            conn.key = msg.get("publicKey") or ""
            dev = device_by("publicKey", conn.key)
            if dev is None:
                dev = {"publicKey": conn.key, "state": "PENDING_PAIRING"}
                state["devices"].append(dev)
            dev["hello"] = {"agentVersion": msg.get("agentVersion"), "device": msg.get("device")}
            old = conns.get(conn.key)
            conns[conn.key] = conn
            save()
            greet(conn, dev)
            if old is not None and old is not conn:
                try:
                    old.sock.shutdown(socket.SHUT_RDWR)
                except OSError:
                    pass
            info = msg.get("device") or {}
            say("hello %s: %s, agent %s, %s %s" % (label_of(dev), dev["state"], msg.get("agentVersion"),
                                                  info.get("manufacturer"), info.get("model")))
        elif dev is None:
            say("message before hello from %s: %s" % (conn.addr[0], kind))
        elif kind == "printers":
            printers = msg.get("printers") or []
            say("printers %s: %d" % (label_of(dev), len(printers)))
            for p in printers:
                say("  %s  %s  online=%s" % (p.get("key"), p.get("label"), p.get("online")))
        elif kind == "result":
            if msg.get("ok"):
                say("result %s job %s: printed" % (label_of(dev), msg.get("jobNo")))
            else:
                say("result %s job %s: failed %s (%s)" % (label_of(dev), msg.get("jobNo"),
                                                         msg.get("errorCode"), msg.get("message")))
        else:
            say("unknown message from %s: %s" % (label_of(dev), kind))


def serve_conn(tls, raw, addr):
    conn = None
    try:
        raw.settimeout(30)
        sock = tls.wrap_socket(raw, server_side=True)
        sock.settimeout(None)
        conn = Conn(sock, addr)
        if not handshake(conn):
            sock.close()
            return
        while True:
            text = conn.read_message()
            if text is None:
                break
            try:
                msg = json.loads(text)
            except ValueError:
                say("bad message from %s" % addr[0])
                continue
            on_message(conn, msg)
    except (OSError, EOFError, ssl.SSLError):
        pass
    finally:
        if conn is not None:
            with lock:
                if conn.key is not None and conns.get(conn.key) is conn:
                    del conns[conn.key]
                    dev = device_by("publicKey", conn.key)
                    say("gone %s" % (label_of(dev) if dev else addr[0]))
            try:
                conn.sock.close()
            except OSError:
                pass


def renew_codes():
    """Gives a connected pending device a new code when its code expires."""
    while True:
        time.sleep(5)
        with lock:
            for key, conn in list(conns.items()):
                dev = device_by("publicKey", key)
                if dev and dev["state"] == "PENDING_PAIRING" and dev.get("expiresAt", 0) <= time.time():
                    new_code(dev)
                    conn.send({"type": "pairing", "code": dev["code"], "expiresAt": dev["expiresAt"]})


def broadcast(msg):
    for conn in list(conns.values()):
        conn.send(msg)


def command(line):
    try:
        words = shlex.split(line)
    except ValueError as e:
        return say("error: %s" % e)
    if not words:
        return
    cmd, args = words[0], words[1:]
    with lock:
        if cmd == "devices":
            if not state["devices"]:
                say("no devices")
            for d in state["devices"]:
                hello = d.get("hello") or {}
                info = hello.get("device") or {}
                code = " code %s (expires %s)" % (d["code"], time.strftime("%H:%M:%S", time.localtime(d["expiresAt"]))) \
                    if d["state"] == "PENDING_PAIRING" and d.get("code") else ""
                say("%s %s%s ssn=%s %s %s %s %s" % (d.get("id") or "-", d["state"], code, d.get("ssn") or "-",
                                                    "online" if d["publicKey"] in conns else "offline",
                                                    info.get("manufacturer"), info.get("model"), hello.get("agentVersion")))
        elif cmd == "pair" and args:
            code = "".join(args).upper()
            dev = next((d for d in state["devices"] if d["state"] == "PENDING_PAIRING" and d.get("code") == code
                        and d["expiresAt"] > time.time()), None)
            if dev is None:
                return say("no device shows that code")
            n = 1 + sum(1 for d in state["devices"] if d.get("id"))
            dev.update(state="TRUSTED", id="dev-%d-%s" % (n, secrets.token_hex(3)),
                       ssn="".join(secrets.choice("0123456789") for _ in range(12)), code=None)
            save()
            say("paired %s ssn %s" % (dev["id"], dev["ssn"]))
            if dev["publicKey"] in conns:
                conns[dev["publicKey"]].send({"type": "trusted", "deviceId": dev["id"], "ssn": dev["ssn"]})
        elif cmd == "revoke" and len(args) == 1:
            dev = device_by("id", args[0])
            if dev is None:
                return say("no device %s" % args[0])
            dev["state"] = "REVOKED"
            save()
            say("revoked %s" % dev["id"])
            if dev["publicKey"] in conns:
                conns[dev["publicKey"]].send({"type": "revoked"})
        elif cmd == "name" and len(args) >= 2:
            state["names"][args[0]] = " ".join(args[1:])
            save()
            broadcast({"type": "names", "names": state["names"]})
            say("name %s = %s" % (args[0], state["names"][args[0]]))
        elif cmd == "label" and len(args) in (5, 6) and (len(args) == 5 or args[5] == "flip"):
            try:
                w, h, gap = (int(a) for a in args[1:4])
                if not all(0 <= v <= 255 for v in (w, h, gap)):
                    raise ValueError
            except ValueError:
                return say("W H GAP are whole millimetres, 0..255")
            state["labels"][args[0]] = {"widthMm": w, "heightMm": h, "gapMm": gap, "lang": args[4], "flip": len(args) == 6}
            save()
            broadcast({"type": "labels", "labels": state["labels"]})
            say("label %s = %s" % (args[0], state["labels"][args[0]]))
        elif cmd == "job" and len(args) >= 5:
            opts = {"--printer": None, "--locale": "zh-CN"}
            rest = []
            it = iter(args)
            for a in it:
                if a in opts:
                    opts[a] = next(it, None)
                else:
                    rest.append(a)
            if len(rest) != 5:
                return say("usage: job DEVICE JOBNO TEMPLATE TARGET [--printer KEY] [--locale L] FILE")
            dev_id, job_no, template, target, path = rest
            dev = device_by("id", dev_id)
            if dev is None or dev["state"] != "TRUSTED":
                return say("no trusted device %s" % dev_id)
            if dev["publicKey"] not in conns:
                return say("device %s is not online" % dev_id)
            try:
                with open(path, "rb") as f:
                    data = f.read()
            except OSError as e:
                return say("error: %s" % e)
            conns[dev["publicKey"]].send({"type": "job", "jobNo": job_no, "template": template, "target": target,
                                          "printer": opts["--printer"], "locale": opts["--locale"],
                                          "data": base64.b64encode(data).decode()})
            say("sent job %s to %s (%d bytes)" % (job_no, dev_id, len(data)))
        elif cmd == "quit":
            raise SystemExit(0)
        else:
            say("commands: devices | pair CODE | revoke ID | name KEY TEXT | label KEY W H GAP LANG [flip] | "
                "job DEVICE JOBNO TEMPLATE TARGET [--printer KEY] [--locale L] FILE | quit")


def main():
    global state_file
    ap = argparse.ArgumentParser(description="Print server stand-in (see the top of this file).")
    ap.add_argument("--port", type=int, default=8443)
    ap.add_argument("--host", default="0.0.0.0")
    ap.add_argument("--state", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "state.json"))
    a = ap.parse_args()
    state_file = a.state
    if os.path.exists(state_file):
        with open(state_file) as f:
            state.update(json.load(f))
    tmp = tempfile.mkdtemp(prefix="mps-server-")
    cert, key = os.path.join(tmp, "cert.pem"), os.path.join(tmp, "key.pem")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1",
                    "-nodes", "-keyout", key, "-out", cert, "-days", "30", "-subj", "/CN=mps-server-stand-in"],
                   check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(cert, key)
    srv = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    srv.bind((a.host, a.port))
    srv.listen(16)
    say("listening on wss://%s:%d%s" % (a.host, srv.getsockname()[1], WS_PATH))

    def accept():
        while True:
            raw, addr = srv.accept()
            threading.Thread(target=serve_conn, args=(tls, raw, addr), daemon=True).start()

    threading.Thread(target=accept, daemon=True).start()
    threading.Thread(target=renew_codes, daemon=True).start()
    try:
        for line in sys.stdin:
            command(line.strip())
    except (SystemExit, KeyboardInterrupt):
        pass
    for name in os.listdir(tmp):
        os.remove(os.path.join(tmp, name))
    os.rmdir(tmp)


if __name__ == "__main__":
    main()
