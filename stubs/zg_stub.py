#!/usr/bin/env python3
"""Stand-in for the app's servers (the auth/account backend, the update service and the UI-config
server), which can't be had here. One process on 127.0.0.1 serves every endpoint the app calls and
keeps its state in memory while it runs; accounts and releases come from a JSON data file.

    python3 stubs/zg_stub.py [--port 8765] [--data stubs/seed.json] [--token-ttl 1800]

It prints "listening on 127.0.0.1:PORT" once ready (--port 0 picks a free port). Point the app at
it with -Dzg.api.base=http://127.0.0.1:PORT/api -Dzg.ui.config.url=http://127.0.0.1:PORT/ui/config.json.
Sign-in is a plain stand-in (passwords from the data file). The UI-config envelope is unsigned:
only the real config server holds the signing key, so the app rejects it and keeps its own tabs.
"""
import argparse
import base64
import hashlib
import json
import os
import re
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

ID_WEIGHTS = [7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2]
ID_CHECK = "10X98765432"


class ApiError(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


class State:
    def __init__(self, data_path, token_ttl):
        self.lock = threading.Lock()
        self.token_ttl = token_ttl
        self.data_dir = os.path.dirname(os.path.abspath(data_path))
        with open(data_path, encoding="utf-8") as f:
            data = json.load(f)
        self.accounts = {a["id"]: dict(a) for a in data.get("accounts", [])}
        self.releases = data.get("releases", [])
        self.access = {}    # access token -> (user id, expires at, refresh token)
        self.refresh = {}   # refresh token -> user id
        self.feedback = []
        self.prefs, self.owned, self.account_state, self.avatars, self.assets = {}, {}, {}, {}, {}

    def user_json(self, uid):
        a = self.accounts[uid]
        return {"id": uid, "phone": a["phone"], "nickname": a["nickname"],
                "realname_status": a.get("realname_status", "none"),
                "real_name": a.get("real_name"), "id_tail": a.get("id_tail"),
                "realname_submitted_at": a.get("realname_submitted_at")}

    def issue(self, uid, refresh_token=None):
        if refresh_token is None:
            refresh_token = secrets.token_urlsafe(24)
            self.refresh[refresh_token] = uid
        # One live access token per session: a refresh retires the session's earlier ones.
        for tok in [t for t, v in self.access.items() if v[2] == refresh_token]:
            del self.access[tok]
        token = secrets.token_urlsafe(24)
        self.access[token] = (uid, time.time() + self.token_ttl, refresh_token)
        return {"user": self.user_json(uid), "access_token": token,
                "refresh_token": refresh_token, "expires_in": self.token_ttl}

    def revoke_user(self, uid):
        self.access = {t: v for t, v in self.access.items() if v[0] != uid}
        self.refresh = {t: u for t, u in self.refresh.items() if u != uid}

    def authorize(self, header):
        token = header[7:] if header and header.startswith("Bearer ") else ""
        entry = self.access.get(token)
        if entry is None:
            raise ApiError(401, "token_invalid", "登录状态已失效，请重新登录")
        if entry[1] < time.time():
            del self.access[token]
            raise ApiError(401, "token_expired", "登录已过期")
        return entry[0]


def valid_id_number(value):
    if not re.fullmatch(r"\d{17}[\dX]", value):
        return False
    total = sum(int(d) * w for d, w in zip(value[:17], ID_WEIGHTS))
    return ID_CHECK[total % 11] == value[17]


def handle(state, method, path, query, body, auth, base_url):
    """Returns (status, json) for an API call; raises ApiError for failures."""
    if path == "/auth/login" and method == "POST":
        phone, password = body.get("phone", ""), body.get("password", "")
        account = next((a for a in state.accounts.values() if a["phone"] == phone), None)
        if account is None:
            raise ApiError(404, "account_not_found", "该手机号尚未注册")
        if account["password"] != password:
            raise ApiError(400, "wrong_password", "手机号或密码错误")
        return 200, state.issue(account["id"])
    if path == "/auth/refresh" and method == "POST":
        rt = body.get("refresh_token", "")
        if rt not in state.refresh:
            raise ApiError(401, "token_invalid", "登录状态已失效，请重新登录")
        return 200, state.issue(state.refresh[rt], rt)
    if path == "/auth/logout" and method == "POST":
        rt = body.get("refresh_token", "")
        state.refresh.pop(rt, None)
        state.access = {t: v for t, v in state.access.items() if v[2] != rt}
        return 200, {"ok": True}
    if path == "/app/release/latest" and method == "GET":
        platform = query.get("platform", ["android"])[0]
        found = [r for r in state.releases if r.get("platform", "android") == platform]
        if not found:
            return 200, {"release": None}
        r = max(found, key=lambda x: x["version_code"])
        with open(os.path.join(state.data_dir, r["file"]), "rb") as f:
            digest = hashlib.sha256(f.read()).hexdigest()
        return 200, {"release": {
            "version_code": r["version_code"], "version_name": r["version_name"],
            "min_version_code": r.get("min_version_code", 0), "changelog": r.get("changelog", ""),
            "url": base_url + "/files/" + r["file"], "sha256": r.get("sha256", digest)}}

    uid = state.authorize(auth)
    account = state.accounts[uid]
    if path == "/auth/me" and method == "GET":
        return 200, {"user": state.user_json(uid)}
    if path == "/auth/profile" and method == "POST":
        nickname = str(body.get("nickname", "")).strip()
        if not 1 <= len(nickname) <= 20:
            raise ApiError(400, "invalid_nickname", "用户名长度需为 1-20 个字符")
        account["nickname"] = nickname
        return 200, {"user": state.user_json(uid)}
    if path == "/auth/password" and method == "POST":
        if body.get("old_password") != account["password"]:
            raise ApiError(400, "wrong_password", "旧密码错误")
        new = str(body.get("new_password", ""))
        if not 8 <= len(new) <= 32:
            raise ApiError(400, "invalid_password", "密码长度需为 8-32 位")
        account["password"] = new
        state.revoke_user(uid)
        return 200, state.issue(uid)
    if path == "/auth/verification" and method == "POST":
        name, number = str(body.get("real_name", "")).strip(), str(body.get("id_number", "")).strip()
        if not body.get("agreed"):
            raise ApiError(400, "agreement_required", "请先同意实名认证协议")
        if not name or not valid_id_number(number):
            raise ApiError(400, "invalid_id_number", "身份证号码无效")
        account.update(realname_status="verified", real_name=name, id_tail=number[-4:],
                       realname_submitted_at=int(time.time() * 1000))
        return 200, {"user": state.user_json(uid)}
    if path == "/feedback" and method == "POST":
        if not str(body.get("content", "")).strip():
            raise ApiError(400, "invalid_feedback", "请填写反馈内容")
        entry = {k: body.get(k, "") for k in ("content", "contact", "app_version", "device", "os_version")}
        state.feedback.append(dict(entry, user_id=uid))
        return 200, {"ok": True, "id": len(state.feedback)}
    if path == "/me/prefs":
        prefs = state.prefs.setdefault(uid, {})
        if method == "GET":
            keys = [k for k in query.get("keys", [""])[0].split(",") if k]
            return 200, {"prefs": {k: v for k, v in prefs.items() if not keys or k in keys}}
        if method == "PUT":
            force, conflicts = bool(body.get("force")), []
            for key, entry in (body.get("prefs") or {}).items():
                current = prefs.get(key, {"version": 0})
                # The sent version is the one the client last read; a stale one is a conflict.
                if not force and entry.get("version", 0) != current["version"]:
                    conflicts.append(key)
                    continue
                prefs[key] = {"value": entry.get("value"), "version": current["version"] + 1}
            return 200, {"prefs": prefs, "conflicts": conflicts}
    if path == "/me/owned":
        owned = state.owned.setdefault(uid, {})
        if method == "PUT":
            owned[str(body.get("kind", ""))] = list(dict.fromkeys(body.get("ids") or []))
        return 200, {"owned": owned}
    if path == "/account/state":
        if method == "PUT":
            if not isinstance(body.get("state"), dict):
                raise ApiError(400, "invalid_state", "state 必须是对象")
            state.account_state[uid] = body["state"]
        return 200, {"state": state.account_state.get(uid, {})}
    if path == "/me/avatars":
        if method == "PUT":
            state.avatars[uid] = body.get("avatars") or {}
        return 200, {"avatars": state.avatars.get(uid, {})}
    m = re.fullmatch(r"/users/([^/]+)/avatar", path)
    if m and method == "GET":
        if m.group(1) not in state.accounts or not state.avatars.get(m.group(1)):
            raise ApiError(404, "not_found", "该用户没有头像")
        return 200, {"avatar": state.avatars[m.group(1)]}
    if path == "/me/assets":
        if method == "GET":
            key = (query.get("kind", [""])[0], query.get("target_id", [""])[0])
            asset = state.assets.get(uid, {}).get(key)
            if asset is None:
                raise ApiError(404, "not_found", "资源不存在")
            return 200, {"asset": asset}
        if method == "PUT":
            try:
                base64.b64decode(body.get("b64", ""), validate=True)
            except ValueError:
                raise ApiError(400, "invalid_asset", "b64 不是合法的 Base64")
            key = (str(body.get("kind", "")), str(body.get("target_id", "")))
            state.assets.setdefault(uid, {})[key] = {
                "kind": key[0], "target_id": key[1], "mime": body.get("mime", ""), "b64": body["b64"]}
            return 200, {"ok": True}
    raise ApiError(404, "not_found", "接口不存在")


def ui_config_envelope():
    payload = json.dumps({"version": 2, "tabs": [
        {"id": "home", "label": "首页", "iconKey": "tab.home"},
        {"id": "shop", "label": "店铺", "iconKey": "tab.home"}],
        "icons": {"tab.home": {"paths": ["M4,4 H20 V20 H4 Z"]}}}, ensure_ascii=False).encode()
    # No signing key here: the digest stands where the signature goes, and the app rejects it.
    return {"payload": base64.b64encode(payload).decode(),
            "sig": base64.b64encode(hashlib.sha256(payload).digest()).decode()}


def make_handler(state):
    class Handler(BaseHTTPRequestHandler):
        def log_message(self, fmt, *args):
            pass

        def reply(self, status, data, content_type="application/json; charset=utf-8"):
            raw = data if isinstance(data, bytes) else json.dumps(data, ensure_ascii=False).encode()
            self.send_response(status)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(raw)))
            self.end_headers()
            self.wfile.write(raw)

        def dispatch(self, method):
            url = urlparse(self.path)
            if url.path == "/ui/config.json" and method == "GET":
                return self.reply(200, ui_config_envelope())
            if url.path.startswith("/api/files/") and method == "GET":
                name = os.path.basename(url.path)
                file = os.path.join(state.data_dir, name)
                if not any(r["file"] == name for r in state.releases) or not os.path.isfile(file):
                    return self.reply(404, {"code": "not_found", "message": "文件不存在"})
                with open(file, "rb") as f:
                    return self.reply(200, f.read(), "application/vnd.android.package-archive")
            if not url.path.startswith("/api/"):
                return self.reply(404, {"code": "not_found", "message": "接口不存在"})
            length = int(self.headers.get("Content-Length") or 0)
            try:
                body = json.loads(self.rfile.read(length) or b"{}") if length else {}
                base = "http://%s:%d/api" % self.server.server_address[:2]
                with state.lock:
                    status, data = handle(state, method, url.path[4:], parse_qs(url.query), body,
                                          self.headers.get("Authorization"), base)
                self.reply(status, data)
            except ApiError as e:
                self.reply(e.status, {"code": e.code, "message": e.message})
            except (ValueError, AttributeError):
                self.reply(400, {"code": "bad_request", "message": "请求格式错误"})

        def do_GET(self):
            self.dispatch("GET")

        def do_POST(self):
            self.dispatch("POST")

        def do_PUT(self):
            self.dispatch("PUT")

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(__file__), "seed.json"))
    parser.add_argument("--token-ttl", type=int, default=1800)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(State(args.data, args.token_ttl)))
    print("listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
