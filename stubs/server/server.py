#!/usr/bin/env python3
"""Stand-in for the app's outside servers, which can't be reached here: the Zalmerix API (v2,
https and plain http), the web host's tag list and uploaded files, the YouTube search API and the
Telbevio retargeting beacon. One process answers them all, on this machine, and keeps its state in
memory, starting from seed.json.

    python3 stubs/server/server.py [--port N]     (N=0 picks a free port; the port is printed)

Point the app at it with the system properties zalmerix.api.url=http://127.0.0.1:N/v2,
zalmerix.api.http.url=http://127.0.0.1:N/v2, zalmerix.web.url=http://127.0.0.1:N,
youtube.api.url=http://127.0.0.1:N/youtube/v3 and telbevio.beacon.url=http://127.0.0.1:N/beacon/.
GET /_stub/state shows the state, for tests."""

import argparse
import base64
import json
import os
import re
import secrets
import sys
import threading
import time
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))


class State:
    def __init__(self, seed):
        self.lock = threading.RLock()
        self.users = {u["id"]: u for u in seed["users"]}
        self.videos = seed["videos"]
        self.init = seed["init"]
        self.beacon_hits = []
        self.temp_tokens = {}     # temporary token -> {"secret", "verifier", "user"}
        self.tokens = {}          # access token -> user id
        self.files = {}           # path -> (content type, bytes)
        self.push_clicks = []
        self.next_id = 1000

    def new_id(self):
        self.next_id += 1
        return self.next_id


class Reply(Exception):
    def __init__(self, code, body, content_type="application/json"):
        self.code = code
        self.body = body if isinstance(body, (bytes, str)) else json.dumps(body)
        self.content_type = content_type


def ok(body=True):
    """true / false go out as the bare words the client compares with."""
    if body is True or body is False:
        raise Reply(200, "true" if body else "false", "text/plain")
    raise Reply(200, body)


ROUTES = {}


def route(method, path):
    def register(fn):
        ROUTES[(method, path)] = fn
        return fn
    return register


class Request:
    def __init__(self, handler, state):
        self.handler = handler
        self.state = state
        url = urlparse(handler.path)
        self.path = url.path
        self.query = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        self.headers = handler.headers
        length = int(handler.headers.get("Content-Length") or 0)
        self.raw = handler.rfile.read(length) if length else b""
        self.form = {}
        self.files = {}
        ctype = handler.headers.get("Content-Type", "")
        if ctype.startswith("application/x-www-form-urlencoded"):
            self.form = {k: v[-1] for k, v in parse_qs(self.raw.decode(), keep_blank_values=True).items()}
        elif ctype.startswith("multipart/form-data"):
            msg = BytesParser(policy=HTTP).parsebytes(b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + self.raw)
            for part in msg.iter_parts():
                name = part.get_param("name", header="content-disposition")
                if part.get_filename():
                    self.files[name] = (part.get_content_type(), part.get_payload(decode=True))
                else:
                    self.form[name] = part.get_payload(decode=True).decode()
        elif ctype.startswith("application/json") and self.raw.strip():
            self.json = json.loads(self.raw)
        self.user = None

    def param(self, name, default=None):
        for source in (self.form, self.query, getattr(self, "json", {})):
            if name in source:
                return source[name]
        return default

    def oauth(self):
        header = self.headers.get("Authorization", "")
        if not header.startswith("OAuth"):
            return {}
        return {k: v for k, v in re.findall(r'(\w+)="([^"]*)"', header)}

    def need_user(self):
        token = self.oauth().get("oauth_token")
        user_id = self.state.tokens.get(token)
        if user_id is None:
            raise Reply(401, "Unauthorized: unknown or missing token", "text/plain")
        self.user = self.state.users[user_id]
        return self.user

    def base_url(self):
        return "http://%s" % self.headers.get("Host")


# --- beacon -------------------------------------------------------------------------------------

@route("GET", "/beacon/")
def beacon(req):
    req.state.beacon_hits.append(dict(req.query))
    raise Reply(200, "OK", "text/plain")


# --- OAuth --------------------------------------------------------------------------------------

@route("POST", "/v2/oauth/initiate")
def oauth_initiate(req):
    if req.oauth().get("oauth_consumer_key") is None:
        raise Reply(401, "Missing consumer key", "text/plain")
    token, secret = secrets.token_hex(8), secrets.token_hex(8)
    req.state.temp_tokens[token] = {"secret": secret}
    raise Reply(200, "oauth_token=%s&oauth_token_secret=%s&oauth_callback_confirmed=true" % (token, secret),
                "application/x-www-form-urlencoded")


@route("GET", "/v2/oauth/authorize")
def oauth_authorize(req):
    temp = req.state.temp_tokens.get(req.query.get("oauth_token"))
    if temp is None:
        raise Reply(400, "Unknown temporary token", "text/plain")
    header = req.headers.get("Authorization", "")
    try:
        pseudo, password = base64.b64decode(header[len("Basic "):]).decode().split(":", 1)
    except Exception:
        raise Reply(401, "Missing credentials", "text/plain")
    user = next((u for u in req.state.users.values() if u["username"].lower() == pseudo.lower()), None)
    if user is None or user["password"] != password:
        raise Reply(401, "Wrong pseudo or password", "text/plain")
    if not user.get("confirmed", True):
        raise Reply(401, "Account not confirmed", "text/plain")
    temp["user"] = user["id"]
    temp["verifier"] = secrets.token_hex(6)
    raise Reply(200, "oauth_token=%s&oauth_verifier=%s" % (req.query["oauth_token"], temp["verifier"]),
                "application/x-www-form-urlencoded")


@route("POST", "/v2/oauth/token")
def oauth_token(req):
    params = req.oauth()
    temp = req.state.temp_tokens.get(params.get("oauth_token"))
    if temp is None or temp.get("verifier") is None or temp["verifier"] != params.get("oauth_verifier"):
        raise Reply(401, "Bad verifier", "text/plain")
    del req.state.temp_tokens[params["oauth_token"]]
    token, secret = secrets.token_hex(12), secrets.token_hex(12)
    req.state.tokens[token] = temp["user"]
    raise Reply(200, "oauth_token=%s&oauth_token_secret=%s" % (token, secret), "application/x-www-form-urlencoded")


# --- server plumbing ----------------------------------------------------------------------------

@route("GET", "/_stub/state")
def stub_state(req):
    s = req.state
    ok({"beacon_hits": s.beacon_hits, "push_clicks": s.push_clicks, "users": s.users,
        "tokens": s.tokens})


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        if os.environ.get("STUB_SERVER_LOG"):
            sys.stderr.write("stub: " + fmt % args + "\n")

    def answer(self, method):
        state = self.server.state
        try:
            with state.lock:
                req = Request(self, state)
                fn = ROUTES.get((method, req.path))
                if fn is None and req.path in state.files and method == "GET":
                    ctype, data = state.files[req.path]
                    raise Reply(200, data, ctype)
                if fn is None:
                    raise Reply(404, "No such call: %s %s" % (method, req.path), "text/plain")
                fn(req)
                raise Reply(204, "", "text/plain")
        except Reply as r:
            body = r.body.encode() if isinstance(r.body, str) else r.body
            self.send_response(r.code)
            self.send_header("Content-Type", r.content_type)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

    def do_GET(self):
        self.answer("GET")

    def do_POST(self):
        self.answer("POST")


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--seed", default=os.path.join(HERE, "seed.json"))
    args = parser.parse_args()
    with open(args.seed, encoding="utf-8") as f:
        state = State(json.load(f))
    httpd = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    httpd.state = state
    print("stub server listening on port %d" % httpd.server_address[1], flush=True)
    httpd.serve_forever()


if __name__ == "__main__":
    main()
