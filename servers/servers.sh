#!/bin/bash
# Starts and stops the app's servers on this machine: Debian's prosody (XMPP, config prosody.cfg.lua.in)
# and the backend stand-in (stubs/backend/BackendServer.java) on 127.0.0.1:80 and, over https, 443.
# State (fresh at each start): target/servers (prosody data, logs, pids, outbox.txt with the OTPs sent, uploads).
# Usage: servers/servers.sh start | stop | run CMD...  (run: start, CMD, stop; exits with CMD's status)
# MESSIA_HOST: the XMPP domain, as the app's setting messia.server.host (default 127.0.0.1).
cd "$(dirname "$0")/.." || exit 1
HOST=${MESSIA_HOST:-127.0.0.1}
STATE=$PWD/target/servers
CFG=$STATE/prosody.cfg.lua

wait_port() { # port seconds
    for _ in $(seq $(($2 * 10))); do
        (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null && return 0
        sleep 0.1
    done
    return 1
}

stop() {
    for f in "$STATE/backend.pid" "$STATE/prosody.pid"; do
        [ -f "$f" ] || continue
        pid=$(cat "$f")
        if kill "$pid" 2>/dev/null; then
            for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
        fi
        rm -f "$f"
    done
}

start() {
    stop
    rm -rf "$STATE" && mkdir -p "$STATE/data" "$STATE/certs" "$STATE/uploads" || return 1
    # TLS: a self-signed certificate for the host (prosody, the file server's https), and a trust store
    # holding it that the tests' JVM is given (pom.xml)
    openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=$HOST" -addext "subjectAltName=IP:$HOST" \
        -keyout "$STATE/certs/server.key" -out "$STATE/certs/server.crt" 2>/dev/null || return 1
    openssl pkcs12 -export -in "$STATE/certs/server.crt" -inkey "$STATE/certs/server.key" -passout pass:changeit \
        -out "$STATE/certs/server.p12" || return 1
    keytool -importcert -noprompt -alias messia -file "$STATE/certs/server.crt" -storetype PKCS12 \
        -keystore "$STATE/certs/truststore.p12" -storepass changeit >/dev/null 2>&1 || return 1
    sed -e "s|@HOST@|$HOST|g" -e "s|@STATE@|$STATE|g" servers/prosody.cfg.lua.in > "$CFG"
    prosody -D --config "$CFG"
    if ! wait_port 5222 10; then
        echo "prosody did not start; see $STATE/prosody.err" >&2; cat "$STATE/prosody.err" >&2; stop; return 1
    fi
    java stubs/backend/BackendServer.java --port 80 --host 127.0.0.1 --xmpp-host "$HOST" --outbox "$STATE/outbox.txt" \
        --uploads "$STATE/uploads" --prosody-config "$CFG" \
        --https-port 443 --keystore "$STATE/certs/server.p12" > "$STATE/backend.log" 2>&1 &
    echo $! > "$STATE/backend.pid"
    if ! wait_port 80 60 || ! wait_port 443 10; then
        echo "backend did not start; see $STATE/backend.log" >&2; cat "$STATE/backend.log" >&2; stop; return 1
    fi
    echo "servers started: XMPP 127.0.0.1:5222 (domain $HOST), backend http://127.0.0.1:80 and https://127.0.0.1:443; state in $STATE"
}

case "$1" in
    start) start ;;
    stop) stop ;;
    run)
        shift
        start || exit 1
        trap stop EXIT
        "$@"
        ;;
    *) echo "usage: $0 start | stop | run CMD..." >&2; exit 2 ;;
esac
