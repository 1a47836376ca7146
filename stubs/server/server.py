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
import html
import json
import os
import re
import secrets
import sys
import threading
import time
import traceback
import zlib
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))


class State:
    def __init__(self, seed):
        self.seed = seed
        self.lock = threading.RLock()
        self.next_id = 1000
        self.users = {}
        for u in seed["users"]:
            user = {"gender": 0, "birth_date": "1990-01-01", "description": "", "confirmed": True,
                    "online": False, "has_blog": True, "has_profile": True, "providers": [],
                    "unread_messages": 0, "unread_blog_comments": 0, "unread_alerts": 0}
            user.update(u)
            user.setdefault("blog", {"title": user["username"] + "'s blog", "description": "", "id_skin": 1})
            user["blog"].setdefault("avatar", "")
            user.update(config={}, avatar="", background="", push_tokens=[], consent=None)
            self.users[user["id"]] = user
        self.follows = {tuple(f) for f in seed.get("follows", [])}  # (follower, followed)
        crowd = seed.get("crowd", {"count": 0})
        for n in range(1, crowd["count"] + 1):
            # Fans who all follow one user, enough for their lists to take several pages.
            fan = {"id": 100 + n, "username": "fan%02d" % n, "password": "fan", "gender": n % 3}
            self.users[fan["id"]] = dict(self.users[crowd["follow"]], **fan, config={}, push_tokens=[],
                                         blog={"title": "", "description": "", "id_skin": 1, "avatar": ""})
            self.follows.add((fan["id"], crowd["follow"]))
        self.unseen = set()        # (user, kind, other): "other" is new in user's list of that kind
        self.blacklist = set()     # (user, blocked)
        self.removed_suggestions = set()
        self.videos = seed["videos"]
        self.init = seed["init"]
        self.init_override = {}
        self.beacon_hits = []
        self.temp_tokens = {}     # temporary token -> {"secret", "verifier", "user"}
        self.tokens = {}          # access token -> user id
        self.files = {}           # path -> (content type, bytes)
        self.push_clicks = []
        self.advertising_ids = []
        self.posts = {}
        self.shares = []
        self.albums = {}          # (user, album id) -> album; album 1 holds the profile pictures
        self.pictures = {}
        self.moods = {}
        for user_id in self.users:
            self.albums[(user_id, 1)] = {"id": 1, "user": user_id, "title": "Profile pictures"}
        for user_id, title in seed.get("albums", []):
            album_id = self.new_id()
            self.albums[(user_id, album_id)] = {"id": album_id, "user": user_id, "title": title}
        for user_id, message in seed.get("moods", []):
            self.add_mood(user_id, message)
        for user_id, title, tags in seed.get("posts", []):
            post_id = self.new_id()
            self.posts[post_id] = {"id": post_id, "user": user_id, "title": title, "text": "", "tags": tags,
                                   "secret": False, "online": True, "medias": {}}

    def new_id(self):
        self.next_id += 1
        return self.next_id

    def add_mood(self, user_id, message):
        mood_id = self.new_id()
        self.moods[mood_id] = {"id": mood_id, "user": user_id, "message": message, "date": int(time.time())}
        return mood_id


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


# --- helpers -----------------------------------------------------------------------------------

PNG_COLOURS = [(0, 102, 204), (200, 60, 120), (40, 160, 70), (230, 120, 30), (120, 80, 180)]


def placeholder_png(seed):
    """A small solid square, its colour picked from the seed, so each picture can be told apart."""
    r, g, b = PNG_COLOURS[seed % len(PNG_COLOURS)]
    raw = b"".join(b"\x00" + bytes([r, g, b]) * 16 for _ in range(16))

    def chunk(kind, data):
        return (len(data).to_bytes(4, "big") + kind + data
                + (zlib.crc32(kind + data) & 0xffffffff).to_bytes(4, "big"))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", (16).to_bytes(4, "big") * 2 + b"\x08\x02\x00\x00\x00")
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def store_file(req, path, upload):
    req.state.files[path] = upload
    return req.base_url() + path


def avatar_url(req, user):
    if user["avatar"]:
        return user["avatar"]
    path = "/files/avatars/%d.png" % user["id"]
    if path not in req.state.files:
        req.state.files[path] = ("image/png", placeholder_png(user["id"]))
    return req.base_url() + path


def user_url(req, user):
    return req.base_url() + "/m/users/" + user["username"]


def find_user(req, user_id):
    user = req.state.users.get(int(user_id))
    if user is None:
        raise Reply(404, "No such user", "text/plain")
    return user


def flag(value):
    return value in ("1", "true", True)


# --- init and session ---------------------------------------------------------------------------

@route("GET", "/v2/mobile/init.json")
def init(req):
    override = req.state.init_override
    if "drop" in override:
        req.handler.close_connection = True
        raise ConnectionAbortedError()
    if "status" in override:
        raise Reply(override["status"], override.get("body", ""))
    body = json.loads(json.dumps(req.state.init))
    body.update(override.get("fields", {}))
    body["ip_country"] = body.get("ip_country", "fr")
    ok(body)


@route("POST", "/v2/mobile/session.json")
def session(req):
    user = req.need_user()
    user["device_uid"] = req.param("device_uid")
    base = req.base_url()
    ok({"id_user": user["id"], "username": user["username"],
        "has_blog": user["has_blog"], "blog_title": user["blog"]["title"],
        "blog_url": base + "/m/blogs/" + user["username"], "blog_avatar_url": user["blog"]["avatar"] or "false",
        "has_profile": user["has_profile"], "profile_url": user_url(req, user),
        "profile_avatar_url": user["avatar"] or "false",
        "profile_picture_comments_url": base + "/m/users/" + user["username"] + "/pictures/%d/%d/comments"})


@route("GET", "/v2/user/list_external_providers.json")
def list_external_providers(req):
    ok([{"id_provider": p} for p in req.need_user()["providers"]])


@route("POST", "/v2/mobile/set_gdpr_consent.json")
def set_gdpr_consent(req):
    req.need_user()["consent"] = req.param("gdpr_consent")
    ok(True)


@route("POST", "/v2/mobile/track_advertising_id.json")
def track_advertising_id(req):
    user = req.need_user()
    req.state.advertising_ids.append({"user": user["id"], "aaid": req.param("aaid"), "device_uid": req.param("device_uid")})
    ok(True)


@route("GET", "/v2/mobile/mediametrie.json")
def mediametrie(req):
    ok({"ok": True})


@route("POST", "/v2/mobile/track_push_click.json")
def track_push_click(req):
    req.state.push_clicks.append({"user": req.need_user()["id"], "push_type_id": int(req.param("push_type_id"))})
    ok(True)


@route("GET", "/v2/mobile/track_push_campaign_click.json")
def track_push_campaign_click(req):
    req.state.push_clicks.append({"push_id": int(req.query["push_id"])})
    ok(True)


@route("POST", "/v2/mobile/register_push.json")
def register_push(req):
    user = req.need_user()
    if req.param("push_token") not in user["push_tokens"]:
        user["push_tokens"].append(req.param("push_token"))
    ok(True)


@route("POST", "/v2/mobile/unregister_push.json")
def unregister_push(req):
    req.need_user()["push_tokens"] = []
    ok(True)


@route("GET", "/v2/user/get_counters.json")
def get_counters(req):
    user = req.need_user()

    def unseen(kind):
        return sum(1 for (u, k, _) in req.state.unseen if u == user["id"] and k == kind)
    ok({"unread_messages": user["unread_messages"], "unread_blog_comments": user["unread_blog_comments"],
        "unread_alerts": user["unread_alerts"], "unseen_relations": unseen("followed_by"),
        "unseen_friends": unseen("friend"), "unseen_followed_by": unseen("followed_by"),
        "unseen_followings": unseen("following")})


# --- blog and posts -----------------------------------------------------------------------------

def own_post(req, post_id):
    user = req.need_user()
    post = req.state.posts.get(int(post_id))
    if post is None or post["user"] != user["id"]:
        raise Reply(403, "Not your post", "text/plain")
    return post


def post_json(req, post):
    user = req.state.users[post["user"]]
    return {"id_post": post["id"], "title": post["title"], "text": post["text"], "tags": post["tags"],
            "secret": post["secret"], "online": post["online"],
            "post_url": req.base_url() + "/m/blogs/%s/posts/%d" % (user["username"], post["id"])}


def set_post_fields(req, post):
    post["title"] = req.param("title", post.get("title", ""))
    post["text"] = req.param("text", post.get("text", ""))
    post["online"] = flag(req.param("online", "1"))
    post["secret"] = flag(req.param("secret", "0"))
    tags = req.param("tags")
    post["tags"] = [t for t in tags.split(",") if t] if tags else []
    if req.param("latitude") is not None:
        post["location"] = [float(req.param("latitude")), float(req.param("longitude"))]


@route("POST", "/v2/blog/new_post.json")
def new_post(req):
    user = req.need_user()
    post_id = req.state.new_id()
    post = req.state.posts[post_id] = {"id": post_id, "user": user["id"], "medias": {}}
    set_post_fields(req, post)
    ok(post_json(req, post))


@route("POST", "/v2/blog/set_post.json")
def set_post(req):
    set_post_fields(req, own_post(req, req.param("id_post")))
    ok(True)


@route("GET", "/v2/blog/get_post.json")
def get_post(req):
    ok(post_json(req, own_post(req, req.query["id_post"])))


@route("POST", "/v2/blog/new_post_media.json")
def new_post_media(req):
    post = own_post(req, req.param("id_post"))
    media_id = req.state.new_id()
    number = max(post["medias"], default=0) + 1
    if "media_file" in req.files:
        url = store_file(req, "/files/medias/%d.jpg" % media_id, req.files["media_file"])
        media = {"media_type": "image", "media_url": url, "media_thumb": url}
    else:
        info = req.param("media_info")
        video = re.search(r"youtube\.[^?]+\?v=([^&]+)", info)
        thumb = "/files/thumbs/%d.png" % media_id
        req.state.files[thumb] = ("image/png", placeholder_png(media_id))
        media = {"media_type": "video" if video else "external", "media_url": info,
                 "media_thumb": req.base_url() + thumb}
    media.update(id_media=media_id, media_number=number, media_align=req.param("media_align"))
    post["medias"][number] = media
    ok(media)


@route("GET", "/v2/blog/list_post_medias.json")
def list_post_medias(req):
    post = own_post(req, req.query["id_post"])
    ok([post["medias"][n] for n in sorted(post["medias"])])


@route("POST", "/v2/blog/delete_post_media.json")
def delete_post_media(req):
    post = own_post(req, req.param("id_post"))
    for number, media in list(post["medias"].items()):
        if media["id_media"] == int(req.param("id_media")):
            del post["medias"][number]
            ok(True)
    ok(False)


@route("POST", "/v2/blog/new_post_share.json")
def new_post_share(req):
    post = own_post(req, req.json["id_post"])
    user = req.state.users[post["user"]]
    providers = [p for p in req.json["external_providers"] if p in user["providers"]]
    req.state.shares.append({"id_post": post["id"], "external_providers": providers})
    ok(len(providers) > 0)


@route("GET", "/v2/blog/get.json")
def get_blog(req):
    blog = req.need_user()["blog"]
    ok({"title": blog["title"], "description": blog["description"], "id_skin": blog["id_skin"],
        "avatar_url": blog["avatar"] or "false", "avatar_big_url": blog["avatar"] or "false"})


@route("POST", "/v2/blog/set.json")
def set_blog(req):
    blog = req.need_user()["blog"]
    blog["title"], blog["description"] = req.param("title"), req.param("description")
    ok(True)


@route("POST", "/v2/blog/change_avatar.json")
def change_blog_avatar(req):
    user = req.need_user()
    if "picture" not in req.files:
        raise Reply(400, "No picture", "text/plain")
    user["blog"]["avatar"] = store_file(req, "/files/blogs/%d-%d.jpg" % (user["id"], req.state.new_id()), req.files["picture"])
    ok(True)


# --- profile, albums and pictures ---------------------------------------------------------------

@route("GET", "/v2/profile/get.json")
def get_profile(req):
    user = req.need_user()
    body = {"description": user["description"], "birth_date": user["birth_date"], "gender": user["gender"]}
    main = next((p for p in req.state.pictures.values() if p["user"] == user["id"] and p["album"] == 1 and p["main"]), None)
    if main:
        body["avatar"] = {"picture_url": main["url"], "thumb_url": main["thumb_url"]}
    ok(body)


@route("POST", "/v2/profile/set.json")
def set_profile(req):
    user = req.need_user()
    user["description"] = req.param("description")
    user["gender"] = int(req.param("gender"))
    user["birth_date"] = req.param("birth_date")
    ok(True)


@route("GET", "/v2/profile/get_config.json")
def get_profile_config(req):
    ok(req.need_user()["config"])


@route("POST", "/v2/profile/set_config.json")
def set_profile_config(req):
    config = req.need_user()["config"]
    for key, value in req.form.items():
        config[key] = flag(value)
    ok(True)


@route("GET", "/v2/profile/get_background.json")
def get_background(req):
    background = req.need_user()["background"]
    ok({"picture_url": background, "thumb_url": background})


@route("POST", "/v2/profile/add_background.json")
def add_background(req):
    user = req.need_user()
    if "picture" not in req.files:
        raise Reply(400, "No picture", "text/plain")
    user["background"] = store_file(req, "/files/backgrounds/%d-%d.jpg" % (user["id"], req.state.new_id()), req.files["picture"])
    user["background_position"] = req.param("position")
    ok(True)


def own_album(req, album_id):
    user = req.need_user()
    album = req.state.albums.get((user["id"], int(album_id)))
    if album is None:
        raise Reply(404, "No such album", "text/plain")
    return album


def album_pictures(req, album):
    return sorted((p for p in req.state.pictures.values() if p["user"] == album["user"] and p["album"] == album["id"]),
                  key=lambda p: p["id"])


def picture_json(picture):
    return {"id_picture": picture["id"], "id_album": picture["album"], "description": picture["description"],
            "thumb_url": picture["thumb_url"], "picture_url": picture["url"], "main": picture["main"],
            "nb_comments": picture["nb_comments"]}


def set_main(req, picture):
    for other in req.state.pictures.values():
        if other["user"] == picture["user"]:
            other["main"] = False
    picture["main"] = True
    req.state.users[picture["user"]]["avatar"] = picture["thumb_url"]


@route("GET", "/v2/profile/list_albums.json")
def list_albums(req):
    user = req.need_user()
    albums = sorted((a for (u, _), a in req.state.albums.items() if u == user["id"]), key=lambda a: a["id"])
    result = []
    for album in albums:
        pictures = album_pictures(req, album)
        result.append({"id_album": album["id"], "title": album["title"], "nb_photos": len(pictures),
                       "id_cover": pictures[-1]["id"] if pictures else 0})
    ok(result)


@route("POST", "/v2/profile/add_album.json")
def add_album(req):
    user = req.need_user()
    album_id = req.state.new_id()
    req.state.albums[(user["id"], album_id)] = {"id": album_id, "user": user["id"], "title": req.param("title")}
    ok({"id_album": album_id})


@route("POST", "/v2/profile/delete_album.json")
def delete_album(req):
    album = own_album(req, req.param("id_album"))
    if album["id"] == 1:
        raise Reply(403, "The profile album stays", "text/plain")
    for picture in album_pictures(req, album):
        del req.state.pictures[picture["id"]]
    del req.state.albums[(album["user"], album["id"])]
    ok(True)


@route("POST", "/v2/profile/add_picture.json")
def add_picture(req):
    album = own_album(req, req.param("id_album", 1))
    if "picture" not in req.files:
        raise Reply(400, "No picture", "text/plain")
    picture_id = req.state.new_id()
    url = store_file(req, "/files/pictures/%d.jpg" % picture_id, req.files["picture"])
    picture = req.state.pictures[picture_id] = {"id": picture_id, "user": album["user"], "album": album["id"],
                                                "description": "", "url": url, "thumb_url": url,
                                                "main": False, "nb_comments": 0}
    if flag(req.param("as_main")):
        set_main(req, picture)
    ok(picture_json(picture))


@route("GET", "/v2/profile/list_pictures.json")
def list_pictures(req):
    ok([picture_json(p) for p in album_pictures(req, own_album(req, req.query["id_album"]))])


def own_picture(req, album_id, picture_id):
    album = own_album(req, album_id)
    picture = req.state.pictures.get(int(picture_id))
    if picture is None or picture["user"] != album["user"] or picture["album"] != album["id"]:
        raise Reply(404, "No such picture", "text/plain")
    return picture


@route("GET", "/v2/profile/get_picture.json")
def get_picture(req):
    ok(picture_json(own_picture(req, req.query["id_album"], req.query["id_picture"])))


@route("POST", "/v2/profile/set_picture.json")
def set_picture(req):
    picture = own_picture(req, req.param("id_album"), req.param("id_picture"))
    picture["description"] = req.param("description", picture["description"])
    if flag(req.param("as_main")):
        set_main(req, picture)
    ok(True)


@route("POST", "/v2/profile/delete_picture.json")
def delete_picture(req):
    picture = own_picture(req, req.param("id_album"), req.param("id_picture"))
    del req.state.pictures[picture["id"]]
    ok(True)


# --- moods --------------------------------------------------------------------------------------

def user_moods(req, username):
    user = next((u for u in req.state.users.values() if u["username"] == username), None)
    if user is None:
        raise Reply(404, "No such user", "text/plain")
    return sorted((m for m in req.state.moods.values() if m["user"] == user["id"]), key=lambda m: -m["id"])


@route("GET", "/v2/mood/get_mood.json")
def get_mood(req):
    req.need_user()
    moods = user_moods(req, req.query["username"])
    ok({"message": moods[0]["message"] if moods else ""})


@route("GET", "/v2/mood/list_moods.json")
def list_moods(req):
    req.need_user()
    ok([{"id": m["id"], "message": m["message"], "date": m["date"]} for m in user_moods(req, req.query["username"])])


def set_mood(req):
    user = req.need_user()
    mood_id = req.state.add_mood(user["id"], req.param("message"))
    providers = [int(p) for p in (req.param("external_providers") or "").split(",") if p]
    req.state.moods[mood_id]["shared_on"] = [p for p in providers if p in user["providers"]]
    ok(True)


route("POST", "/v2/mood/set_mood.json")(set_mood)
route("POST", "/v2/mood/set_mood_and_share.json")(set_mood)


@route("POST", "/v2/mood/delete_mood.json")
def delete_mood(req):
    user = req.need_user()
    mood = req.state.moods.get(int(req.param("id")))
    if mood is None or mood["user"] != user["id"]:
        ok(False)
    del req.state.moods[mood["id"]]
    ok(True)


# --- relations ----------------------------------------------------------------------------------

PAGE_SIZE = 20


def relations_of(req, user, kind):
    s = req.state
    following = {b for (a, b) in s.follows if a == user["id"]}
    followers = {a for (a, b) in s.follows if b == user["id"]}
    ids = {"friend": following & followers, "following": following, "followed_by": followers}[kind]
    ids = [i for i in ids if (user["id"], i) not in s.blacklist]
    return sorted((s.users[i] for i in ids), key=lambda u: u["username"].lower())


def relation_json(req, user, other, kind):
    s = req.state
    return {"id_user": other["id"], "username": other["username"], "gender": other["gender"],
            "avatar_url": avatar_url(req, other), "user_url": user_url(req, other),
            "is_online": other["online"], "is_new": (user["id"], kind, other["id"]) in s.unseen,
            "is_following": (user["id"], other["id"]) in s.follows,
            "is_follower": (other["id"], user["id"]) in s.follows}


def check_kind(kind):
    if kind not in ("friend", "following", "followed_by"):
        raise Reply(400, "Unknown kind", "text/plain")
    return kind


@route("GET", "/v2/relationship/list_relations.json")
def list_relations(req):
    user = req.need_user()
    kind = check_kind(req.query["kind"])
    page = int(req.query.get("page", 1))
    relations = relations_of(req, user, kind)
    chunk = relations[(page - 1) * PAGE_SIZE:page * PAGE_SIZE]
    ok({"kind": kind, "nb_relations": len(relations), "max_page": max(1, -(-len(relations) // PAGE_SIZE)),
        "relations": [relation_json(req, user, other, kind) for other in chunk]})


@route("GET", "/v2/relationship/search.json")
def search_relations(req):
    user = req.need_user()
    kind = check_kind(req.query["kind"])
    pseudo = req.query.get("pseudo", "").lower()
    ok([relation_json(req, user, o, kind) for o in relations_of(req, user, kind) if pseudo in o["username"].lower()])


@route("GET", "/v2/relationship/list_online_relations.json")
def list_online_relations(req):
    user = req.need_user()
    kind = check_kind(req.query["kind"])
    ok({"relations": [relation_json(req, user, o, kind) for o in relations_of(req, user, kind) if o["online"]]})


@route("POST", "/v2/relationship/set_seen.json")
def set_seen(req):
    user = req.need_user()
    kind = check_kind(req.param("kind"))
    req.state.unseen = {n for n in req.state.unseen if not (n[0] == user["id"] and n[1] == kind)}
    ok(True)


@route("POST", "/v2/relationship/follow.json")
def follow(req):
    user = req.need_user()
    other = find_user(req, req.param("id_user"))
    s = req.state
    if other["id"] == user["id"] or (other["id"], user["id"]) in s.blacklist:
        ok({"success": False, "is_friend": False})
    s.follows.add((user["id"], other["id"]))
    s.unseen.add((other["id"], "followed_by", user["id"]))
    friends = (other["id"], user["id"]) in s.follows
    if friends:
        s.unseen.add((other["id"], "friend", user["id"]))
    ok({"success": True, "is_friend": friends})


@route("POST", "/v2/relationship/unfollow.json")
def unfollow(req):
    user = req.need_user()
    other = find_user(req, req.param("id_user"))
    if (user["id"], other["id"]) not in req.state.follows:
        ok(False)
    req.state.follows.discard((user["id"], other["id"]))
    ok(True)


@route("POST", "/v2/user/add_user_to_blacklist.json")
def blacklist(req):
    user = req.need_user()
    other = find_user(req, req.param("id_user"))
    req.state.blacklist.add((user["id"], other["id"]))
    req.state.follows -= {(user["id"], other["id"]), (other["id"], user["id"])}
    ok(True)


@route("POST", "/v2/user/remove_user_from_blacklist.json")
def unblacklist(req):
    user = req.need_user()
    req.state.blacklist.discard((user["id"], int(req.param("id_user"))))
    ok(True)


@route("GET", "/v2/user/friend_suggestions.json")
def friend_suggestions(req):
    user = req.need_user()
    s = req.state
    users = []
    for other in sorted(s.users.values(), key=lambda u: u["id"]):
        if other["id"] == user["id"] or (user["id"], other["id"]) in s.follows \
                or (user["id"], other["id"]) in s.blacklist or (user["id"], other["id"]) in s.removed_suggestions:
            continue
        row = relation_json(req, user, other, "following")
        row.update(blog_url=req.base_url() + "/m/blogs/" + other["username"], profil_url=user_url(req, other))
        users.append(row)
    ok({"users": users})


@route("POST", "/v2/mobile/delete_friend_suggestion.json")
def delete_friend_suggestion(req):
    user = req.need_user()
    req.state.removed_suggestions.add((user["id"], int(req.param("id_user"))))
    ok(True)


# --- web host: tag list, pages and files ----------------------------------------------------------

@route("GET", "/m/blog/tags_autocomplete")
def tags_autocomplete(req):
    query = req.query.get("n", "").strip().lower()
    tags = sorted({t for p in req.state.posts.values() for t in p.get("tags", []) if query and query in t.lower()})
    raise Reply(200, "\n".join(html.escape(t) for t in tags), "text/plain; charset=utf-8")


def search_items(req):
    """A search page's candidates as (name, text searched, link); None for other pages."""
    s = req.state
    if req.path in ("/m/search/people", "/m/profile/search"):
        return [(u["username"], u["username"], user_url(req, u)) for u in s.users.values()
                if req.path == "/m/search/people" or u["has_profile"]]
    if req.path == "/m/search/articles":
        return [(p["title"], " ".join([p["title"]] + p["tags"]), post_json(req, p)["post_url"]) for p in s.posts.values()]
    if req.path == "/m/search/pictures":
        return [(p["description"], p["description"], p["url"]) for p in s.pictures.values()]
    return None


def web_page(req):
    """Any page of the web host: a plain page whose title carries the statistics tag. A blog skin's
    picture is a placeholder; a search page lists what holds every word of q, as links."""
    skin = re.fullmatch(r"/m/blog/skins/(\d+)\.png", req.path)
    if skin:
        raise Reply(200, placeholder_png(int(skin.group(1))), "image/png")
    title = html.escape(req.path.strip("/").replace("/", " "))
    body = "<h1>%s</h1>" % title
    items = search_items(req)
    if items is not None:
        q = req.query.get("q", "")
        found = sorted((name, link) for name, text, link in items if all(w in text.lower() for w in q.lower().split()))
        body += "".join('<p><a href="%s">%s</a></p>' % (html.escape(link), html.escape(name)) for name, link in found) \
            or "<p>Nothing matches %s.</p>" % html.escape(q)
    raise Reply(200, "<html><head><title>%s%%estat%%web%%estat%%%s</title></head><body>%s</body></html>"
                % (title, title, body), "text/html; charset=utf-8")


# --- YouTube search and the beacon ----------------------------------------------------------------

@route("GET", "/youtube/v3/search")
def youtube_search(req):
    words = req.query.get("q", "").lower().split()
    items = []
    for video in req.state.videos:
        if words and all(w in video["title"].lower() for w in words):
            thumb = "/files/thumbs/%s.png" % video["id"]
            req.state.files[thumb] = ("image/png", placeholder_png(len(items)))
            url = req.base_url() + thumb
            items.append({"id": {"kind": "youtube#video", "videoId": video["id"]},
                          "snippet": {"title": video["title"],
                                      "thumbnails": {"default": {"url": url}, "medium": {"url": url}}}})
    ok({"kind": "youtube#searchListResponse", "items": items})


# --- server plumbing ----------------------------------------------------------------------------

@route("GET", "/_stub/state")
def stub_state(req):
    s = req.state
    ok({"beacon_hits": s.beacon_hits, "push_clicks": s.push_clicks, "advertising_ids": s.advertising_ids,
        "users": s.users, "posts": s.posts, "shares": s.shares, "moods": list(s.moods.values()),
        "follows": sorted(s.follows), "blacklist": sorted(s.blacklist), "pictures": list(s.pictures.values()),
        "albums": list(s.albums.values())})


@route("POST", "/_stub/reset")
def stub_reset(req):
    """Back to the seeded state, for a test that starts anew."""
    req.state.__init__(req.state.seed)
    ok(True)


@route("POST", "/_stub/init")
def stub_init(req):
    """Makes init.json answer otherwise: {"status": 503, "body": ...}, {"drop": true} (no answer),
    {"fields": {...}} (fields replaced), or {} (as seeded)."""
    req.state.init_override = req.json if hasattr(req, "json") else {}
    ok(True)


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
                if fn is None and req.path.startswith("/m/") and method == "GET":
                    fn = web_page
                if fn is None:
                    raise Reply(404, "No such call: %s %s" % (method, req.path), "text/plain")
                fn(req)
                raise Reply(204, "", "text/plain")
        except ConnectionAbortedError:
            return
        except Reply as r:
            self.reply(r)
        except Exception:
            # A fault of the stand-in itself answers 500 with its trace.
            sys.stderr.write(traceback.format_exc())
            self.reply(Reply(500, traceback.format_exc(), "text/plain"))

    def reply(self, r):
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
