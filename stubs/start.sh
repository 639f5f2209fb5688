#!/bin/bash
# Starts the replacements of Arke's servers on this machine: the platform API (stubs/platform.py,
# HTTPS on port 443) and the voice server (Debian's mumble-server, stubs/mumble-server.ini, port
# 64738), with the channels of stubs/data.json in its database. Makes, in stubs/run/: a certificate
# for the platform's names, a hosts file for the JVM and a trust store with that certificate.
# Prints the JVM settings as export lines (also kept in stubs/run/env.sh): eval "$(stubs/start.sh)"
# Needs root (port 443, murmurd switching to the mumble-server user). stubs/stop.sh ends both.
STUBS=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
RUN=$STUBS/run
NAMES="arke.test server.example api.example localhost"
VOICE_HOST=$(python3 -c 'import json,sys; print(json.load(open(sys.argv[1]))["voice_server"]["host"])' "$STUBS/data.json")
STOREPASS=arkestubs
VOICE_PORT=$(sed -n 's/^port=//p' "$STUBS/mumble-server.ini")

fail() { echo "start.sh: $*" >&2; exit 1; }
wait_port() { # port pid: wait until something listens on the port, while pid lives
    for _ in $(seq 100); do
        (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
        kill -0 "$2" 2>/dev/null || return 1
        sleep 0.3
    done
    return 1
}

"$STUBS/stop.sh" >&2
for port in $VOICE_PORT 443; do
    (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && fail "port $port is in use by another process"
done
mkdir -p "$RUN/murmur" && chown mumble-server:mumble-server "$RUN/murmur" || fail "cannot make $RUN/murmur"

# Certificate for the platform's host names, the JVM hosts file and trust store
if [ ! -s "$RUN/platform.pem" ]; then
    SAN=$(printf 'DNS:%s,' $NAMES)
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=arke.test" -addext "subjectAltName=${SAN%,}" \
        -keyout "$RUN/platform.key" -out "$RUN/platform.pem" 2>/dev/null || fail "openssl failed"
    rm -f "$RUN/truststore.p12"
fi
[ -s "$RUN/truststore.p12" ] || keytool -importcert -noprompt -alias arke-stubs -file "$RUN/platform.pem" \
    -keystore "$RUN/truststore.p12" -storetype PKCS12 -storepass "$STOREPASS" >/dev/null 2>&1 || fail "keytool failed"
echo "127.0.0.1 $NAMES $VOICE_HOST" > "$RUN/hosts"

# Voice server: first start creates the database; the data file's channels go in before the real start
DB=$RUN/murmur/mumble-server.sqlite
if [ ! -s "$DB" ]; then
    murmurd -ini "$STUBS/mumble-server.ini" -fg > "$RUN/murmurd.log" 2>&1 &
    PID=$!
    wait_port $VOICE_PORT $PID || fail "murmurd did not start, see $RUN/murmurd.log"
    kill $PID; wait $PID
fi
python3 - "$STUBS/data.json" "$DB" <<'EOF' || fail "cannot write the channels"
import json, sqlite3, sys
channels = json.load(open(sys.argv[1], encoding="utf-8"))["channels"]
db = sqlite3.connect(sys.argv[2])
with db:
    db.execute("DELETE FROM channels WHERE server_id = 1 AND channel_id <> 0")
    db.executemany("INSERT INTO channels (server_id, channel_id, parent_id, name, inheritacl) VALUES (1, ?, 0, ?, 1)",
                   [(c["id"], c["name"]) for c in channels])
    # Unregistered members may open temporary channels (one-to-one calls)
    db.execute("INSERT OR REPLACE INTO acl (server_id, channel_id, priority, user_id, group_name, apply_here,"
               " apply_sub, grantpriv, revokepriv) VALUES (1, 0, 4, NULL, ?, 1, 1, ?, 0)", ("all", 0x400))
db.close()
EOF
murmurd -ini "$STUBS/mumble-server.ini" -fg > "$RUN/murmurd.log" 2>&1 &
echo $! > "$RUN/murmurd.pid"
wait_port $VOICE_PORT $! || fail "murmurd did not start, see $RUN/murmurd.log"

# Platform API
python3 "$STUBS/platform.py" --data "$STUBS/data.json" --cert "$RUN/platform.pem" --key "$RUN/platform.key" \
    --state "$RUN/platform-state.json" > "$RUN/platform.log" 2>&1 &
echo $! > "$RUN/platform.pid"
wait_port 443 $! || fail "platform.py did not start, see $RUN/platform.log"

cat > "$RUN/env.sh" <<EOF
export ARKE_STUBS_RUN=$RUN
export ARKE_STUBS_JVM_OPTS="-Djdk.net.hosts.file=$RUN/hosts -Djavax.net.ssl.trustStore=$RUN/truststore.p12 -Djavax.net.ssl.trustStorePassword=$STOREPASS -Djavax.net.ssl.trustStoreType=PKCS12"
EOF
echo "start.sh: platform on https://arke.test (and server.example), voice on $VOICE_HOST:$VOICE_PORT" >&2
cat "$RUN/env.sh"
