# Stand-in for the chat backend (chat_backend.php): a small in-memory test server for the Android client.
"""Usage: python3 stubs/chat_backend.py PORT [--data DIR] [--seed FILE] [--quiet]

Serves http://127.0.0.1:PORT/chat_backend.php?action=X (Python 3 standard library only).
All state lives in memory and is built by requests; uploads, stickers, icons and avatars are files
under the data dir (default: a fresh temp dir) served back under /chat_images/, /chat_voices/,
/chat_stickers/, /badge_icons/, /icons/ and /avatars/. Sign in with
GET /chat_backend.php?action=steam_login&return=%2F[&name=NAME] (sets the PHPSESSID cookie).
"""
import datetime
import email.parser
import email.policy
import hashlib
import html
import json
import mimetypes
import os
import re
import secrets
import struct
import sys
import tempfile
import threading
import time
import zlib
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

COOKIE = "PHPSESSID"
ONLINE_SECS = 60        # a user counts as online if seen within this many seconds
TYPING_SECS = 6         # a typing ping lasts this long
PAGE = 50               # messages per window / page
TICK_MAX = 200          # at most this many new messages per tick
MAX_TEXT = 2000
MAX_UPLOAD = 10 * 1024 * 1024
MAX_BODY = MAX_UPLOAD + 1024 * 1024
NEED_LOGIN = "Потрібно увійти"
NAME_RE = re.compile(r"^[\w.\-]{2,32}$")
COLOR_RE = re.compile(r"^#[0-9a-fA-F]{6}$")
VOICE_EXT = ("m4a", "aac", "ogg", "opus", "webm", "mp3", "3gp", "amr", "wav")
FILE_DIRS = ("chat_images", "chat_voices", "chat_stickers", "badge_icons", "icons", "avatars")
TYPING_STATES = ("typing", "sticker")


class Fail(Exception):
    """Ends an action with {"success": false, "message": ...}."""


def fmt_time(ts=None):
    return time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(ts))


def to_int(v, default=0):
    try:
        return int(str(v).strip())
    except (TypeError, ValueError):
        return default


def truthy(v):
    return str(v).strip().lower() in ("1", "true", "yes", "on")


def clean(d):
    """Drops None values so optional fields are simply absent."""
    return {k: v for k, v in d.items() if v is not None}


def absolute_avatars(obj, base):
    """Each relative steam_avatar in an answer becomes a URL under base, as Steam's avatar URLs are absolute."""
    if isinstance(obj, dict):
        return {k: base + v if k == "steam_avatar" and isinstance(v, str) and v.startswith("/")
                else absolute_avatars(v, base) for k, v in obj.items()}
    if isinstance(obj, list):
        return [absolute_avatars(v, base) for v in obj]
    return obj


def png(w, h, rgb):
    """A solid-colour RGB PNG, used for placeholder stickers, icons and avatars."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\x00" + bytes(rgb) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


def hex_rgb(color, fallback_key=""):
    if color and COLOR_RE.match(color):
        return bytes.fromhex(color[1:])
    return hashlib.md5(fallback_key.encode()).digest()[:3]


def image_ext(data):
    """jpg/png/gif/webp by magic bytes, or None if the data is no image."""
    if data[:3] == b"\xff\xd8\xff":
        return "jpg"
    if data[:8] == b"\x89PNG\r\n\x1a\n":
        return "png"
    if data[:6] in (b"GIF87a", b"GIF89a"):
        return "gif"
    if data[:4] == b"RIFF" and data[8:12] == b"WEBP":
        return "webp"
    return None


def parse_multipart(ctype, body):
    """multipart/form-data → ({field: str}, {field: (filename, bytes)})."""
    head = b"Content-Type: " + ctype.encode("latin-1") + b"\r\nMIME-Version: 1.0\r\n\r\n"
    msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(head + body)
    fields, files = {}, {}
    if not msg.is_multipart():
        return fields, files
    for part in msg.iter_parts():
        name = part.get_param("name", header="content-disposition")
        if not name:
            continue
        data = part.get_payload(decode=True) or b""
        filename = part.get_filename()
        if filename is not None:
            files[name] = (filename, data)
        else:
            fields[name] = data.decode("utf-8", "replace")
    return fields, files


class State:
    """Everything the server knows. All access goes through one lock."""

    def __init__(self, seed, data_dir):
        self.lock = threading.RLock()
        self.data_dir = data_dir
        for d in FILE_DIRS:
            os.makedirs(os.path.join(data_dir, d), exist_ok=True)
        self.users = {}            # id -> user dict
        self.sessions = {}         # sid -> user id
        self.messages = []         # chat messages, ascending id
        self.msg_index = {}        # id -> chat message
        self.dms = []              # direct messages, ascending id
        self.dm_index = {}
        self.dm_read = {}          # (reader id, peer id) -> last read DM id
        self.typing_chat = {}      # user id -> (ts, state)
        self.typing_dm = {}        # (user id, peer id) -> (ts, state)
        self.friends = set()       # frozenset({a, b})
        self.requests = set()      # (from id, to id)
        self.push_tokens = {}      # user id -> {token, version_code, version_name}
        self.next_user = self.next_msg = self.next_dm = 1
        self.app_version = seed.get("app_version", {})
        self.icons = dict(seed.get("icons", {}))
        self.stickers = {}
        self.default_user = seed.get("default_user") or "tester"
        for u in seed.get("users", []):
            self.create_user(u["username"], **{k: v for k, v in u.items() if k != "username"})
        for s in seed.get("stickers", []):
            sid = to_int(s["id"])
            self.stickers[sid] = {"id": sid, "filename": s["filename"], "name": s.get("name", "")}
            self.ensure_file("chat_stickers", s["filename"], 96, s.get("color"))
        for name, color in seed.get("badge_icons", {}).items():
            self.ensure_file("badge_icons", name, 32, color)
        for key, path in self.icons.items():
            if path.startswith("/icons/"):
                self.ensure_file("icons", path[len("/icons/"):], 48, None)
        for m in seed.get("messages", []):
            author = self.find_user(m.get("username", ""))
            if m.get("system") or author:
                self.add_msg(author, m.get("message", ""), None, None, is_system=1 if m.get("system") else 0)

    # ── files ──────────────────────────────────────────────────────────
    def ensure_file(self, folder, name, size, color):
        path = os.path.join(self.data_dir, folder, os.path.basename(name))
        if not os.path.exists(path):
            with open(path, "wb") as f:
                f.write(png(size, size, hex_rgb(color, name)))

    def save_upload(self, folder, upload, image=False):
        """Stores an uploaded (filename, bytes) under folder; returns the new file name."""
        filename, data = upload
        if not data:
            raise Fail("Порожній файл")
        if len(data) > MAX_UPLOAD:
            raise Fail("Файл завеликий")
        ext = filename.rsplit(".", 1)[-1].lower() if "." in filename else ""
        if image:
            ext = image_ext(data)
            if not ext:
                raise Fail("Файл не є зображенням")
        elif ext not in VOICE_EXT:
            ext = "m4a"
        name = f"{int(time.time())}_{secrets.token_hex(6)}.{ext}"
        with open(os.path.join(self.data_dir, folder, name), "wb") as f:
            f.write(data)
        return name

    # ── users ──────────────────────────────────────────────────────────
    def create_user(self, username, **extra):
        uid = self.next_user
        self.next_user += 1
        u = {"id": uid, "username": username, "tf2_class": "scout", "is_admin": 0,
             "steam_id": f"7656119{uid:010d}", "steam_avatar": f"/avatars/{uid}.png",
             "badge_emoji": None, "badge_text": None, "badge_color": None, "badge_icon": None,
             "created_at": fmt_time(), "last_seen": 0.0, "device": None, "playtime_seconds": 0,
             "birth_day": None, "birth_month": None, "birth_year": None, "mute": None}
        u.update(extra)
        u["is_admin"] = 1 if truthy(u["is_admin"]) else 0
        self.ensure_file("avatars", f"{uid}.png", 64, None)
        self.users[uid] = u
        return u

    def find_user(self, username):
        username = (username or "").strip().lower()
        return next((u for u in self.users.values() if u["username"].lower() == username), None)

    def user_by_id(self, uid):
        u = self.users.get(to_int(uid))
        if not u:
            raise Fail("Користувача не знайдено")
        return u

    def peer(self, me, username):
        u = self.find_user(username)
        if not u:
            raise Fail("Користувача не знайдено")
        if u is me:
            raise Fail("Це ви")
        return u

    def is_online(self, u):
        return time.time() - u["last_seen"] < ONLINE_SECS

    def mute_of(self, u):
        """Active mute or None (expired mutes are dropped)."""
        m = u["mute"]
        if m and not m["permanent"] and m["until_ts"] <= time.time():
            u["mute"] = m = None
        return m

    def birthday_today(self, u):
        t = datetime.date.today()
        return bool(u["birth_day"] and u["birth_day"] == t.day and u["birth_month"] == t.month)

    def friend_status(self, me, other):
        if frozenset((me["id"], other["id"])) in self.friends:
            return "friends"
        if (me["id"], other["id"]) in self.requests:
            return "pending_out"
        if (other["id"], me["id"]) in self.requests:
            return "pending_in"
        return "none"

    def card(self, u):
        """Public user fields shared by online list, friends, search and profile."""
        m = self.mute_of(u)
        return clean({
            "id": u["id"], "username": u["username"], "tf2_class": u["tf2_class"],
            "steam_avatar": u["steam_avatar"], "steam_id": u["steam_id"],
            "badge_emoji": u["badge_emoji"], "badge_text": u["badge_text"],
            "badge_color": u["badge_color"], "badge_icon": u["badge_icon"],
            "is_admin": u["is_admin"], "is_online": 1 if self.is_online(u) else 0,
            "device": u["device"], "is_muted": 1 if m else 0,
            "birthday_today": 1 if self.birthday_today(u) else 0,
            "last_activity": fmt_time(u["last_seen"]) if u["last_seen"] else u["created_at"],
        })

    # ── chat messages ──────────────────────────────────────────────────
    def add_msg(self, author, text, reply_to, device, **fields):
        m = {"id": self.next_msg, "user_id": author["id"] if author else 0,
             "username": author["username"] if author else "Система", "message": text,
             "created_at": fmt_time(), "is_image": 0, "image_path": None, "is_voice": 0,
             "voice_path": None, "sticker_id": None, "sticker_filename": None,
             "reply_to_id": reply_to if reply_to in self.msg_index else None,
             "is_system": 0, "device": device, "reactions": {}, "deleted": False}
        m.update(fields)
        self.next_msg += 1
        self.messages.append(m)
        self.msg_index[m["id"]] = m
        return m

    def visible_msgs(self):
        return [m for m in self.messages if not m["deleted"]]

    def msg_json(self, m, viewer):
        u = self.users.get(m["user_id"])
        votes = list(m["reactions"].values())
        o = {"id": m["id"], "user_id": m["user_id"], "username_snapshot": m["username"],
             "username": u["username"] if u else None, "message": m["message"],
             "created_at": m["created_at"], "is_image": m["is_image"], "image_path": m["image_path"],
             "is_voice": m["is_voice"], "voice_path": m["voice_path"], "sticker_id": m["sticker_id"],
             "sticker_filename": m["sticker_filename"], "reply_to_id": m["reply_to_id"],
             "is_system": m["is_system"], "device": m["device"],
             "likes_count": votes.count("like"), "dislikes_count": votes.count("dislike"),
             "my_reaction": m["reactions"].get(viewer["id"]), "is_admin": 0}
        if u:
            o.update({k: u[k] for k in ("tf2_class", "steam_avatar", "badge_emoji", "badge_text",
                                        "badge_color", "badge_icon", "is_admin")})
        r = self.msg_index.get(m["reply_to_id"])
        if r and not r["deleted"]:
            ru = self.users.get(r["user_id"])
            o.update({"reply_username": ru["username"] if ru else r["username"],
                      "reply_message": r["message"], "reply_is_image": r["is_image"],
                      "reply_is_voice": r["is_voice"], "reply_sticker_id": r["sticker_id"]})
        return clean(o)

    # ── direct messages ────────────────────────────────────────────────
    def add_dm(self, sender, to, text, reply_to, device, **fields):
        d = {"id": self.next_dm, "from": sender["id"], "to": to["id"], "message": text,
             "created_at": fmt_time(), "edited_at": None, "is_image": 0, "image_path": None,
             "is_voice": 0, "voice_path": None, "sticker_id": None, "sticker_filename": None,
             "reply_to_id": None, "device": device, "deleted": False}
        r = self.dm_index.get(to_int(reply_to))
        if r and not r["deleted"] and {r["from"], r["to"]} == {sender["id"], to["id"]}:
            d["reply_to_id"] = r["id"]
        d.update(fields)
        self.next_dm += 1
        self.dms.append(d)
        self.dm_index[d["id"]] = d
        self.typing_dm.pop((sender["id"], to["id"]), None)
        return d

    def thread(self, a, b):
        pair = {a["id"], b["id"]}
        return [d for d in self.dms if not d["deleted"] and {d["from"], d["to"]} == pair]

    def dm_json(self, d):
        u = self.users.get(d["from"])
        o = {"id": d["id"], "user_id": d["from"], "username": u["username"] if u else None,
             "steam_avatar": u["steam_avatar"] if u else None, "message": d["message"],
             "created_at": d["created_at"], "edited_at": d["edited_at"], "is_image": d["is_image"],
             "image_path": d["image_path"], "is_voice": d["is_voice"], "voice_path": d["voice_path"],
             "sticker_id": d["sticker_id"], "sticker_filename": d["sticker_filename"],
             "reply_to_id": d["reply_to_id"], "device": d["device"]}
        r = self.dm_index.get(d["reply_to_id"])
        if r and not r["deleted"]:
            ru = self.users.get(r["from"])
            o["reply_username"] = ru["username"] if ru else None
            o["reply_message"] = r["message"] or ("📷 Фото" if r["is_image"] else
                                                   "🎤 Голосове" if r["is_voice"] else "Стікер")
        return clean(o)

    def unread_from(self, me, peer_id):
        seen = self.dm_read.get((me["id"], peer_id), 0)
        return sum(1 for d in self.dms if not d["deleted"] and d["to"] == me["id"]
                   and d["from"] == peer_id and d["id"] > seen)

    def unread_total(self, me):
        return sum(1 for d in self.dms if not d["deleted"] and d["to"] == me["id"]
                   and d["from"] in self.users and d["id"] > self.dm_read.get((me["id"], d["from"]), 0))

    def typing_state(self, store, key):
        t = store.get(key)
        if t and time.time() - t[0] < TYPING_SECS:
            return t[1]
        store.pop(key, None)
        return None


# ── actions ────────────────────────────────────────────────────────────────
# Each takes (state, request) and returns a dict; "success": True is added unless present.

class Req:
    def __init__(self, params, files, me, sid, device):
        self.params, self.files, self.me, self.sid, self.device = params, files, me, sid, device

    def s(self, key, default=""):
        return self.params.get(key, default)

    def i(self, key, default=0):
        return to_int(self.params.get(key), default)


def require_admin(q):
    if not q.me["is_admin"]:
        raise Fail("Недостатньо прав")


def check_chat_mute(st, me):
    m = st.mute_of(me)
    if m:
        why = f" Причина: {m['reason']}" if m["reason"] else ""
        raise Fail(("Вас заглушено назавжди." if m["permanent"]
                    else f"Вас заглушено до {fmt_time(m['until_ts'])}.") + why)


def a_check_auth(st, q):
    u = q.me
    return {"user": {"id": u["id"], "username": u["username"], "tf2_class": u["tf2_class"],
                     "is_admin": u["is_admin"], "steam_id": u["steam_id"]}}


def a_logout(st, q):
    st.sessions.pop(q.sid, None)
    return {"_cookie": f"{COOKIE}=deleted; Path=/; Max-Age=0"}


def a_register_push_token(st, q):
    token = q.s("token").strip()
    if not token:
        raise Fail("Порожній токен")
    st.push_tokens[q.me["id"]] = {"token": token, "version_code": q.i("version_code"),
                                  "version_name": q.s("version_name")}
    return {}


def a_get_app_version(st, q):
    v = st.app_version
    return {"version_code": to_int(v.get("version_code")), "version_name": v.get("version_name", ""),
            "apk_url": v.get("apk_url", ""), "notes": v.get("notes", "")}


def a_chat_tick(st, q):
    me, last_id = q.me, q.i("last_id")
    vis = st.visible_msgs()
    msgs = [m for m in vis if m["id"] > last_id][:TICK_MAX] if last_id > 0 else vis[-PAGE:]
    online = sorted((u for u in st.users.values() if st.is_online(u)), key=lambda u: u["username"].lower())
    typing = []
    for uid in list(st.typing_chat):
        state = st.typing_state(st.typing_chat, uid)
        if state and uid != me["id"] and uid in st.users:
            typing.append({"username": st.users[uid]["username"],
                           "tf2_class": st.users[uid]["tf2_class"], "state": state})
    out = {"messages": [st.msg_json(m, me) for m in msgs], "users": [st.card(u) for u in online],
           "typing": typing, "online_count": len(online),
           "friend_requests": sum(1 for (a, b) in st.requests if b == me["id"]),
           "dm_unread": st.unread_total(me), "server_time": fmt_time()}
    m = st.mute_of(me)
    if m:
        out["my_mute"] = clean({"until": None if m["permanent"] else fmt_time(m["until_ts"]),
                                "reason": m["reason"] or None, "permanent": m["permanent"]})
    return out


def a_get_messages(st, q):
    vis, before = st.visible_msgs(), q.i("before_id")
    if before > 0:
        older = [m for m in vis if m["id"] < before]
        page = older[-PAGE:]
        more = len(older) > len(page)
    else:
        last_id = q.i("last_id")
        page = [m for m in vis if m["id"] > last_id][:TICK_MAX] if last_id > 0 else vis[-PAGE:]
        more = bool(page) and vis[0]["id"] < page[0]["id"]
    return {"messages": [st.msg_json(m, q.me) for m in page], "has_more_older": more}


def a_send_message(st, q):
    me, text = q.me, q.s("message").strip()
    dm_to = q.s("dm_to").strip()
    peer = st.peer(me, dm_to) if dm_to else None
    if len(text) > MAX_TEXT:
        raise Fail("Повідомлення задовге")
    if not peer:
        check_chat_mute(st, me)
    if "image" in q.files:
        fields = {"is_image": 1, "image_path": st.save_upload("chat_images", q.files["image"], True)}
    elif "voice" in q.files:
        fields = {"is_voice": 1, "voice_path": st.save_upload("chat_voices", q.files["voice"])}
    elif not text:
        raise Fail("Повідомлення не може бути порожнім")
    else:
        fields = {}
    if peer:
        return {"id": st.add_dm(me, peer, text, q.s("reply_to_id"), q.device, **fields)["id"]}
    st.typing_chat.pop(me["id"], None)
    m = st.add_msg(me, text, q.i("reply_to_id") or None, q.device, **fields)
    return {"id": m["id"], "message_data": st.msg_json(m, me)}


def a_react_message(st, q):
    m = st.msg_index.get(q.i("message_id"))
    kind = q.s("reaction_type")
    if not m or m["deleted"]:
        raise Fail("Повідомлення не знайдено")
    if kind not in ("like", "dislike"):
        raise Fail("Невідома реакція")
    r = m["reactions"]
    if r.get(q.me["id"]) == kind:
        del r[q.me["id"]]
    else:
        r[q.me["id"]] = kind
    votes = list(r.values())
    return clean({"likes_count": votes.count("like"), "dislikes_count": votes.count("dislike"),
                  "my_reaction": r.get(q.me["id"])})


def a_delete_message(st, q):
    m = st.msg_index.get(q.i("message_id"))
    if not m or m["deleted"]:
        raise Fail("Повідомлення не знайдено")
    if m["user_id"] != q.me["id"] and not q.me["is_admin"]:
        raise Fail("Можна видаляти лише свої повідомлення")
    m["deleted"] = True
    return {}


def a_get_icons(st, q):
    return {"icons": st.icons}


def a_get_stickers(st, q):
    return {"items": [st.stickers[k] for k in sorted(st.stickers)]}


def a_send_sticker(st, q):
    me, s = q.me, st.stickers.get(q.i("sticker_id"))
    if not s:
        raise Fail("Стікер не знайдено")
    fields = {"sticker_id": s["id"], "sticker_filename": s["filename"]}
    if q.s("dm_to").strip():
        peer = st.peer(me, q.s("dm_to"))
        return {"id": st.add_dm(me, peer, "", q.s("reply_to_id"), q.device, **fields)["id"]}
    check_chat_mute(st, me)
    st.typing_chat.pop(me["id"], None)
    return {"id": st.add_msg(me, "", q.i("reply_to_id") or None, q.device, **fields)["id"]}


def a_set_typing(st, q):
    me, state = q.me, q.s("state", "typing")
    on = truthy(q.s("typing")) and state != "stop"
    state = state if state in TYPING_STATES else "typing"
    if q.s("dm_to").strip():
        store, key = st.typing_dm, (me["id"], st.peer(me, q.s("dm_to"))["id"])
    else:
        store, key = st.typing_chat, me["id"]
    if on:
        store[key] = (time.time(), state)
    else:
        store.pop(key, None)
    return {}


def a_get_user_profile(st, q):
    me, u = q.me, st.find_user(q.s("username"))
    if not u:
        raise Fail("Користувача не знайдено")
    m = st.mute_of(u)
    p = st.card(u)
    p.update(clean({
        "created_at": u["created_at"], "playtime_seconds": u["playtime_seconds"],
        "message_count": sum(1 for x in st.messages if x["user_id"] == u["id"] and not x["deleted"]),
        "mute_reason": m["reason"] if m else None,
        "muted_until": fmt_time(m["until_ts"]) if m and not m["permanent"] else None,
        "mute_permanent": 1 if m and m["permanent"] else 0,
        "is_self": 1 if u is me else 0,
        "friend_status": "none" if u is me else st.friend_status(me, u),
        "birth_day": u["birth_day"], "birth_month": u["birth_month"], "birth_year": u["birth_year"],
    }))
    return {"profile": p, "viewer_is_admin": bool(me["is_admin"])}


def a_friend_list(st, q):
    me, out = q.me, {"friends": [], "incoming": [], "outgoing": []}
    for u in sorted(st.users.values(), key=lambda u: u["username"].lower()):
        status = st.friend_status(me, u) if u is not me else "none"
        key = {"friends": "friends", "pending_in": "incoming", "pending_out": "outgoing"}.get(status)
        if key:
            out[key].append(st.card(u))
    return out


def a_friend_add(st, q):
    me = q.me
    u = st.peer(me, q.s("username"))
    status = st.friend_status(me, u)
    if status == "friends":
        raise Fail("Ви вже друзі")
    if status == "pending_out":
        raise Fail("Запит уже надіслано")
    if status == "pending_in":   # they asked first: adding back accepts
        st.requests.discard((u["id"], me["id"]))
        st.friends.add(frozenset((me["id"], u["id"])))
        return {"status": "friends"}
    st.requests.add((me["id"], u["id"]))
    return {"status": "pending_out"}


def friend_change(need, undo, fail_msg, new_status="none"):
    def action(st, q):
        me = q.me
        u = st.peer(me, q.s("username"))
        if st.friend_status(me, u) != need:
            raise Fail(fail_msg)
        undo(st, me["id"], u["id"])
        return {"status": new_status}
    return action


a_friend_accept = friend_change("pending_in", lambda st, a, b: (
    st.requests.discard((b, a)), st.friends.add(frozenset((a, b)))), "Запиту немає", "friends")
a_friend_decline = friend_change("pending_in", lambda st, a, b: st.requests.discard((b, a)), "Запиту немає")
a_friend_cancel = friend_change("pending_out", lambda st, a, b: st.requests.discard((a, b)), "Запиту немає")
a_friend_remove = friend_change("friends", lambda st, a, b: st.friends.discard(frozenset((a, b))),
                                "Ви не друзі")


def a_search_users(st, q):
    me, needle = q.me, q.s("q").strip().lower()
    if len(needle) < 2:
        return {"users": []}
    hits = [u for u in st.users.values() if u is not me and (
        needle in u["username"].lower() or needle == u["steam_id"] or needle == str(u["id"]))]
    hits.sort(key=lambda u: (not u["username"].lower().startswith(needle), u["username"].lower()))
    return {"users": [dict(st.card(u), friend_status=st.friend_status(me, u)) for u in hits[:20]]}


def a_set_birthday(st, q):
    me = q.me
    if me["birth_day"]:
        raise Fail("Дату народження вже встановлено, змінити її не можна")
    day, month, year = q.i("day"), q.i("month"), q.i("year")
    try:
        d = datetime.date(year, month, day)
    except ValueError:
        raise Fail("Невірна дата")
    if not 1900 <= year or d > datetime.date.today():
        raise Fail("Невірна дата")
    me.update(birth_day=day, birth_month=month, birth_year=year)
    return {"birth_day": day, "birth_month": month, "birth_year": year}


def a_dm_conversations(st, q):
    me, last = q.me, {}
    for d in st.dms:
        if not d["deleted"] and me["id"] in (d["from"], d["to"]):
            other = d["to"] if d["from"] == me["id"] else d["from"]
            if other in st.users:
                last[other] = d
    convs = []
    for other, d in sorted(last.items(), key=lambda kv: -kv[1]["id"]):
        u = st.users[other]
        preview = d["message"] or ("📷 Фото" if d["is_image"] else "🎤 Голосове" if d["is_voice"]
                                   else "Стікер" if d["sticker_id"] else "")
        convs.append(clean({"username": u["username"], "user_id": u["id"], "tf2_class": u["tf2_class"],
                            "steam_avatar": u["steam_avatar"], "is_online": 1 if st.is_online(u) else 0,
                            "last_message": preview, "last_is_mine": 1 if d["from"] == me["id"] else 0,
                            "last_at": d["created_at"], "unread": st.unread_from(me, other)}))
    return {"conversations": convs, "total_unread": st.unread_total(me)}


def a_dm_thread(st, q):
    me = q.me
    peer = st.peer(me, q.s("with"))
    msgs, last_id = st.thread(me, peer), q.i("dm_last_id")
    page = [d for d in msgs if d["id"] > last_id] if last_id > 0 else msgs[-PAGE:]
    if msgs:
        key = (me["id"], peer["id"])
        st.dm_read[key] = max(st.dm_read.get(key, 0), msgs[-1]["id"])
    state = st.typing_state(st.typing_dm, (peer["id"], me["id"]))
    return clean({"messages": [st.dm_json(d) for d in page], "my_user_id": me["id"],
            "peer_last_read": st.dm_read.get((peer["id"], me["id"]), 0),
            "peer": clean({"id": peer["id"], "username": peer["username"],
                           "steam_avatar": peer["steam_avatar"], "tf2_class": peer["tf2_class"],
                           "is_online": 1 if st.is_online(peer) else 0}),
            "peer_typing": state is not None, "peer_typing_state": state})


def a_dm_thread_older(st, q):
    me = q.me
    peer = st.peer(me, q.s("with"))
    older = [d for d in st.thread(me, peer) if d["id"] < q.i("before_id")]
    page = older[-PAGE:]
    return {"messages": [st.dm_json(d) for d in page], "has_more": len(older) > len(page)}


def a_dm_send(st, q):
    me, text = q.me, q.s("message").strip()
    peer = st.peer(me, q.s("username"))
    if not text:
        raise Fail("Повідомлення не може бути порожнім")
    if len(text) > MAX_TEXT:
        raise Fail("Повідомлення задовге")
    d = st.add_dm(me, peer, text, q.s("reply_to_id"), q.device)
    return {"id": d["id"], "message_data": st.dm_json(d)}


def own_dm(st, q):
    d = st.dm_index.get(q.i("id"))
    if not d or d["deleted"]:
        raise Fail("Повідомлення не знайдено")
    if d["from"] != q.me["id"]:
        raise Fail("Це не ваше повідомлення")
    return d


def a_dm_delete(st, q):
    own_dm(st, q)["deleted"] = True
    return {}


def a_dm_edit(st, q):
    d, text = own_dm(st, q), q.s("message").strip()
    if not text:
        raise Fail("Повідомлення не може бути порожнім")
    if len(text) > MAX_TEXT:
        raise Fail("Повідомлення задовге")
    d.update(message=text, edited_at=fmt_time())
    return {"edited_at": d["edited_at"]}


def a_admin_chat_mute(st, q):
    require_admin(q)
    u, minutes = st.user_by_id(q.s("user_id")), q.i("duration_minutes", -1)
    if u is q.me:
        raise Fail("Не можна заглушити себе")
    if minutes < 0:
        raise Fail("Невірна тривалість")
    until = time.time() + minutes * 60
    u["mute"] = {"permanent": minutes == 0, "until_ts": until, "reason": q.s("reason").strip() or None}
    return {"until": None if minutes == 0 else fmt_time(until), "permanent": minutes == 0}


def a_admin_chat_unmute(st, q):
    require_admin(q)
    st.user_by_id(q.s("user_id"))["mute"] = None
    return {}


def a_admin_set_badge(st, q):
    require_admin(q)
    u = st.user_by_id(q.s("user_id"))
    emoji, text, color = (q.s(k).strip() for k in ("badge_emoji", "badge_text", "badge_color"))
    if color and not COLOR_RE.match(color):
        raise Fail("Колір має бути у форматі #RRGGBB")
    if len(text) > 32 or len(emoji) > 16:
        raise Fail("Бейдж задовгий")
    u.update(badge_emoji=emoji or None, badge_text=text or None, badge_color=color or None)
    return {}


def a_admin_delete_user(st, q):
    require_admin(q)
    u = st.user_by_id(q.s("user_id"))
    if u is q.me:
        raise Fail("Не можна видалити себе")
    uid = u["id"]
    del st.users[uid]
    for sid in [s for s, v in st.sessions.items() if v == uid]:
        del st.sessions[sid]
    st.friends = {f for f in st.friends if uid not in f}
    st.requests = {r for r in st.requests if uid not in r}
    st.typing_chat.pop(uid, None)
    return {}


GET, POST = "GET", "POST"
# action -> (method, needs sign-in, handler)
ACTIONS = {
    "check_auth": (GET, True, a_check_auth),
    "logout": (POST, False, a_logout),
    "register_push_token": (POST, True, a_register_push_token),
    "get_app_version": (GET, False, a_get_app_version),
    "chat_tick": (GET, True, a_chat_tick),
    "get_messages": (GET, True, a_get_messages),
    "send_message": (POST, True, a_send_message),
    "react_message": (POST, True, a_react_message),
    "delete_message": (POST, True, a_delete_message),
    "get_icons": (GET, False, a_get_icons),
    "get_stickers": (GET, False, a_get_stickers),
    "send_sticker": (POST, True, a_send_sticker),
    "set_typing": (POST, True, a_set_typing),
    "get_user_profile": (GET, True, a_get_user_profile),
    "friend_list": (GET, True, a_friend_list),
    "friend_add": (POST, True, a_friend_add),
    "friend_request": (POST, True, a_friend_add),      # alias of friend_add
    "friend_accept": (POST, True, a_friend_accept),
    "friend_decline": (POST, True, a_friend_decline),
    "friend_reject": (POST, True, a_friend_decline),   # alias of friend_decline
    "friend_cancel": (POST, True, a_friend_cancel),
    "friend_remove": (POST, True, a_friend_remove),
    "search_users": (GET, True, a_search_users),
    "set_birthday": (POST, True, a_set_birthday),
    "dm_conversations": (GET, True, a_dm_conversations),
    "dm_thread": (GET, True, a_dm_thread),
    "dm_thread_older": (GET, True, a_dm_thread_older),
    "dm_send": (POST, True, a_dm_send),
    "dm_delete": (POST, True, a_dm_delete),
    "dm_edit": (POST, True, a_dm_edit),
    "admin_chat_mute": (POST, True, a_admin_chat_mute),
    "admin_chat_unmute": (POST, True, a_admin_chat_unmute),
    "admin_set_badge": (POST, True, a_admin_set_badge),
    "admin_delete_user": (POST, True, a_admin_delete_user),
}


# ── HTTP ───────────────────────────────────────────────────────────────────

class Handler(BaseHTTPRequestHandler):
    server_version = "ChatBackendStub/1.0"
    protocol_version = "HTTP/1.1"
    st = None          # set in main()
    quiet = False
    head_only = False

    def log_message(self, fmt, *args):
        if not self.quiet:
            sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))

    def do_GET(self):
        self.route(GET)

    def do_POST(self):
        self.route(POST)

    def do_HEAD(self):
        self.head_only = True
        self.route(GET)

    def send(self, code, body, ctype, headers=()):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Cache-Control", "no-store")
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if not self.head_only:
            self.wfile.write(body)

    def send_json(self, obj, code=200, headers=()):
        host = self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]
        body = json.dumps(absolute_avatars(obj, "http://" + host), ensure_ascii=False).encode("utf-8")
        self.send(code, body, "application/json; charset=utf-8", headers)

    def route(self, method):
        # http.server decodes the request line as Latin-1; raw UTF-8 bytes in it are restored here.
        url = urlsplit(self.path.encode("latin-1", "replace").decode("utf-8", "replace"))
        body = b""
        if method == POST:
            length = to_int(self.headers.get("Content-Length"), 0)
            if length > MAX_BODY:
                self.close_connection = True
                return self.send_json({"success": False, "message": "Запит завеликий"}, 413)
            body = self.rfile.read(length) if length > 0 else b""
        if url.path == "/chat_backend.php":
            return self.api(method, url.query, body)
        if url.path == "/":
            me = self.current_user()[1]
            who = f"Ви увійшли як {me['username']}." if me else "Ви не увійшли."
            page = f"<!doctype html><meta charset=utf-8><title>Chat</title><p>{html.escape(who)}</p>"
            return self.send(200, page.encode("utf-8"), "text/html; charset=utf-8")
        parts = url.path.strip("/").split("/")
        if method == GET and len(parts) == 2 and parts[0] in FILE_DIRS and parts[1] not in ("", ".", ".."):
            path = os.path.join(self.st.data_dir, parts[0], os.path.basename(parts[1]))
            if os.path.isfile(path):
                with open(path, "rb") as f:
                    data = f.read()
                ctype = mimetypes.guess_type(path)[0] or "application/octet-stream"
                return self.send(200, data, ctype)
        self.send(404, b"Not found\n", "text/plain; charset=utf-8")

    def current_user(self):
        cookie = SimpleCookie()
        try:
            cookie.load(self.headers.get("Cookie", ""))
        except Exception:
            pass
        sid = cookie[COOKIE].value if COOKIE in cookie else None
        uid = self.st.sessions.get(sid)
        return sid, self.st.users.get(uid) if uid else None

    def device(self):
        ua = self.headers.get("User-Agent", "")
        return "app" if "ZadrotChatApp" in ua else "mobile" if "Mobile" in ua or "Android" in ua else "desktop"

    def api(self, method, query, body):
        params = {k: v[0] for k, v in parse_qs(query, keep_blank_values=True).items()}
        action, files = params.get("action", ""), {}
        ctype = self.headers.get("Content-Type", "")
        try:
            if ctype.startswith("multipart/form-data"):
                fields, files = parse_multipart(ctype, body)
            elif body:
                fields = {k: v[0] for k, v in
                          parse_qs(body.decode("utf-8", "replace"), keep_blank_values=True).items()}
            else:
                fields = {}
        except Exception:
            return self.send_json({"success": False, "message": "Невірний запит"}, 400)
        fields.pop("action", None)
        params.update(fields)
        with self.st.lock:
            if action == "steam_login":
                return self.steam_login(params)
            spec = ACTIONS.get(action)
            if not spec:
                return self.send_json({"success": False, "message": "Невідома дія"}, 400)
            need_method, need_auth, fn = spec
            if method != need_method and need_method == POST:
                return self.send_json({"success": False, "message": "Потрібен POST"}, 405)
            sid, me = self.current_user()
            if need_auth and not me:
                return self.send_json({"success": False, "message": NEED_LOGIN})
            if me:
                me["last_seen"], me["device"] = time.time(), self.device()
            try:
                out = fn(self.st, Req(params, files, me, sid, self.device() if me else None))
            except Fail as e:
                return self.send_json({"success": False, "message": str(e)})
            cookie = out.pop("_cookie", None)
            self.send_json({"success": True, **out}, headers=[("Set-Cookie", cookie)] if cookie else ())

    def steam_login(self, params):
        name = params.get("name", "").strip() or self.st.default_user
        if not NAME_RE.match(name):
            return self.send_json({"success": False, "message": "Невірне ім'я"}, 400)
        u = self.st.find_user(name) or self.st.create_user(name)
        sid = secrets.token_hex(16)
        self.st.sessions[sid] = u["id"]
        u["last_seen"], u["device"] = time.time(), self.device()
        ret = params.get("return", "/") or "/"
        if not ret.startswith("/") or ret.startswith("//") or "\\" in ret:
            ret = "/"
        self.send(302, b"", "text/plain", [("Location", ret),
                                          ("Set-Cookie", f"{COOKIE}={sid}; Path=/; HttpOnly; SameSite=Lax")])


def main(argv):
    args, data_dir, seed_path, quiet = [], None, os.path.join(os.path.dirname(__file__), "seed.json"), False
    it = iter(argv)
    for a in it:
        if a == "--data":
            data_dir = next(it, None)
        elif a == "--seed":
            seed_path = next(it, None)
        elif a == "--quiet":
            quiet = True
        else:
            args.append(a)
    if len(args) != 1 or not args[0].isdigit() or not data_dir and "--data" in argv:
        sys.exit(__doc__)
    data_dir = os.path.abspath(data_dir or tempfile.mkdtemp(prefix="chat_backend_"))
    with open(seed_path, encoding="utf-8") as f:
        seed = json.load(f)
    Handler.st, Handler.quiet = State(seed, data_dir), quiet
    server = ThreadingHTTPServer(("127.0.0.1", int(args[0])), Handler)
    server.daemon_threads = True
    print(f"data dir {data_dir}", file=sys.stderr, flush=True)
    print(f"listening on {server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main(sys.argv[1:])
