#!/usr/bin/env python3
"""Replaces the Arke platform web API (the server behind app/network/ApiService.kt) for runs and
tests on this machine: HTTPS, one data file (stubs/data.json), what the app sends kept in memory
and written to a state file. Python 3 standard library only.

  platform.py --data stubs/data.json --cert C --key K --state STATE.json [--bind 127.0.0.1] [--port 443]

POST /api-login, POST /api-app-update, POST /api (form fields "c" and "a"), GET /download/<file>.
Answers carry the field names of the app's beans (app/bean). The online check (userOnline/update)
is the licence check: this replacement always refuses it with rc 111.
"""
import argparse
import datetime
import hashlib
import json
import os
import secrets
import ssl
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

ONLINE_SECONDS = 120  # a location newer than this is green (online), older is gray
UPDATE_HOST = "server.example"  # the app's built-in host, which the update check always uses

data = {}
state = {"conf": {}, "locations": {}, "exceptions": [], "online": {}}
tokens = {}  # access token -> account
lock = threading.Lock()
args = None


def now_text(t=None):
    return datetime.datetime.fromtimestamp(t or time.time()).strftime("%Y-%m-%d %H:%M:%S")


def user_by(key, value):
    return next((u for u in data["users"] if u[key] == value), None)


def channel_by_id(cid):
    return next((c for c in data["channels"] if c["id"] == cid), None)


def conf_of(user):
    return {**user["conf"], **state["conf"].get(user["account"], {})}


def user_data(user):
    return {"id": str(user["id"]), "account": user["account"], "display_name": user["display_name"], "conf": conf_of(user)}


def team_of(user):
    return [u for u in data["users"] if set(u["channels"]) & set(user["channels"])]


def save_state():
    if args.state:
        tmp = args.state + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(state, f, ensure_ascii=False, indent=1)
        os.replace(tmp, args.state)


def login(form, _user):
    user = user_by("account", form.get("loginName", ""))
    if user is None or user["password"] != form.get("loginPWD"):
        return {"rc": 101, "msg": "Wrong account or password"}
    token = secrets.token_hex(16)
    tokens[token] = user["account"]
    return {"rc": 0, "msg": "", "access_token": token, "refresh_token": secrets.token_hex(16),
            "conf": conf_of(user), "last_day_notify": False, "last_day_notify_msg": ""}


def app_update(_form, _user):
    v = data["app_version"]
    with open(os.path.join(os.path.dirname(args.data), v["file"]), "rb") as f:
        md5 = hashlib.md5(f.read()).hexdigest()
    return {"rc": 0, "msg": "", "data": {
        "id": v["id"], "title": v["title"], "content": v["content"], "version": v["version"],
        "username": "", "versionName": v["versionName"], "mtime": v["mtime"],
        "download": "https://%s/download/%s" % (UPDATE_HOST, v["file"]), "download_md5": md5}}


def exception_upload(form, user):
    state["exceptions"].append({"account": user["account"], "time": now_text(), **form})
    return {"rc": 0, "msg": ""}


def location_update(form, user):
    try:
        channel, lat, lng = int(form["channel"]), float(form["lat"]), float(form["lng"])
    except (KeyError, ValueError):
        return {"rc": 103, "msg": "Bad location"}
    state["locations"][user["account"]] = {
        "id": str(user["id"]), "uid": str(user["id"]), "display_name": user["display_name"],
        "channel": str(channel), "lat": str(lat), "lng": str(lng),
        "status": "1" if form.get("status") == "1" else "0", "mtime": now_text(), "time": time.time()}
    return {"rc": 0, "msg": ""}


def user_online(form, user):
    state["online"][user["account"]] = {"code": form.get("code", ""), "time": now_text()}
    answer = {"rc": 111, "msg": "Server verification expired", "flag": 0, "flag_desc": "",
              "u_data": user_data(user)}
    if form.get("getConf", "1") != "0":
        team = team_of(user)
        answer["conf"] = conf_of(user)
        answer["conf_list"] = {"data": [user_data(u) for u in team], "total": len(team)}
    return answer


def update_conf(form, user):
    key, value = form.get("conf_key", ""), form.get("conf_value", "")
    if key not in user["conf"]:
        return {"rc": 104, "msg": "Unknown config key"}
    if isinstance(user["conf"][key], int):
        try:
            value = int(value)
        except ValueError:
            return {"rc": 105, "msg": "Config value must be a number"}
    state["conf"].setdefault(user["account"], {})[key] = value
    return {"rc": 0, "msg": ""}


def user_server(_form, user):
    vs, channel = data["voice_server"], channel_by_id(user["channels"][0])
    return {"rc": 0, "msg": "", "data": [{
        "id": channel["id"], "hostname": vs["hostname"], "host": vs["host"], "port": str(vs["port"]),
        "username": user["voice_username"], "password": vs["password"],
        "displayName": user["display_name"], "channel": channel["name"], "channelAlias": channel["alias"]}]}


def channel_list(_form, user):
    channels = [channel_by_id(cid) for cid in user["channels"]]
    return {"rc": 0, "msg": "", "data": [
        {"channelId": str(c["id"]), "channelName": c["name"], "channelAlias": c["alias"]} for c in channels]}


def location_list(form, user):
    answer = {"rc": 0, "msg": "", "data": [], "data_green": [], "data_gray": [], "data_sos": [], "data_sos_arr": []}
    try:
        channel = int(form.get("channel", "-1"))
    except ValueError:
        return {**answer, "rc": 103, "msg": "Bad channel"}
    for u in team_of(user):  # -1: every channel; else the users whose last report was on that channel
        loc = state["locations"].get(u["account"])
        if u is user or loc is None or channel not in (-1, int(loc["channel"])):
            continue
        item = {k: v for k, v in loc.items() if k != "time"}
        if time.time() - loc["time"] <= ONLINE_SECONDS:
            answer["data"].append(item)
            answer["data_green"].append(item)
        else:
            answer["data_gray"].append(item)
        if loc["status"] == "1":
            answer["data_sos"].append(item)
            answer["data_sos_arr"].append(u["display_name"])
    return answer


ACTIONS = {
    ("appException", "upload"): exception_upload,
    ("location", "update"): location_update,
    ("userOnline", "update"): user_online,
    ("user", "updateConf"): update_conf,
    ("server", "getUserServer"): user_server,
    ("channel", "getListByUser"): channel_list,
    ("location", "getList"): location_list,
}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, code, body, ctype):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, obj):
        self.send(200, json.dumps(obj, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def do_POST(self):
        size = int(self.headers.get("Content-Length") or 0)
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(size).decode("utf-8"), keep_blank_values=True).items()}
        path = self.path.split("?")[0]
        with lock:
            if path == "/api-login":
                return self.send_json(login(form, None))
            if path == "/api-app-update":
                return self.send_json(app_update(form, None))
            if path != "/api":
                return self.send(404, b"", "text/plain")
            auth = self.headers.get("Authorization", "")
            account = tokens.get(auth[len("Bearer "):]) if auth.startswith("Bearer ") else None
            if account is None:
                return self.send_json({"rc": 102, "msg": "Invalid token, please log in again"})
            action = ACTIONS.get((form.get("c"), form.get("a")))
            if action is None:
                return self.send_json({"rc": 404, "msg": "Unknown action"})
            answer = action(form, user_by("account", account))
            save_state()
            self.send_json(answer)

    def do_GET(self):
        name = self.path.split("?")[0][len("/download/"):]
        if self.path.startswith("/download/") and name == data["app_version"]["file"]:
            with open(os.path.join(os.path.dirname(args.data), name), "rb") as f:
                return self.send(200, f.read(), "application/vnd.android.package-archive")
        self.send(404, b"", "text/plain")


def main():
    global args, data
    parser = argparse.ArgumentParser(description="Arke platform API replacement")
    parser.add_argument("--data", required=True)
    parser.add_argument("--cert", required=True)
    parser.add_argument("--key", required=True)
    parser.add_argument("--state")
    parser.add_argument("--bind", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=443)
    args = parser.parse_args()
    args.data = os.path.abspath(args.data)
    with open(args.data, encoding="utf-8") as f:
        data = json.load(f)
    save_state()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    server = ThreadingHTTPServer((args.bind, args.port), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
