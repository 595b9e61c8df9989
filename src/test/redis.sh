#!/usr/bin/env bash
# Starts the Redis servers that the tests and the example use, on 127.0.0.1 only, without persistence:
# a standalone server (16400, expired-key notifications on), a sentinel (16401) monitoring it as mymaster,
# a master with a password (16402) and a sentinel with another password (16403) monitoring it as securemaster,
# and a cluster of three masters (17100-17102, bus ports 27100-27102). A server that already answers is left as it is;
# a cluster whose state is not ok is made anew.
set -euo pipefail

DIR="${TMPDIR:-/tmp}/julia-cache-redis"
mkdir -p "$DIR"

if ! command -v redis-server >/dev/null || ! command -v redis-sentinel >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y redis-server redis-sentinel
fi

up() { redis-cli -p "$1" ping 2>/dev/null | grep -qE 'PONG|NOAUTH'; }

wait_for() {
    for _ in $(seq 1 60); do
        if eval "$1"; then return 0; fi
        sleep 0.5
    done
    echo "redis.sh: timed out waiting for: $1" >&2
    exit 1
}

start() {
    local port=$1; shift
    up "$port" && return 0
    redis-server --port "$port" --bind 127.0.0.1 --daemonize yes --dir "$DIR" --save "" --appendonly no \
        --logfile "$DIR/$port.log" --pidfile "$DIR/$port.pid" "$@"
    wait_for "up $port"
}

# sentinel PORT MASTER_NAME MASTER_PORT [CONFIG_LINE...]
sentinel() {
    local port=$1 master=$2 master_port=$3; shift 3
    up "$port" && return 0
    printf 'port %s\nbind 127.0.0.1\ndaemonize yes\ndir %s\nlogfile %s/%s.log\nsentinel monitor %s 127.0.0.1 %s 1\n' \
        "$port" "$DIR" "$DIR" "$port" "$master" "$master_port" > "$DIR/sentinel-$port.conf"
    printf '%s\n' "$@" >> "$DIR/sentinel-$port.conf"
    redis-sentinel "$DIR/sentinel-$port.conf"
}

start 16400 --notify-keyspace-events Kx

sentinel 16401 mymaster 16400
wait_for "redis-cli -p 16401 sentinel get-master-addr-by-name mymaster 2>/dev/null | grep -q 16400"

start 16402 --requirepass data-secret
sentinel 16403 securemaster 16402 'requirepass sentinel-secret' 'sentinel auth-pass securemaster data-secret'
wait_for "redis-cli -p 16403 -a sentinel-secret --no-auth-warning sentinel get-master-addr-by-name securemaster 2>/dev/null | grep -q 16402"

cluster_ok() { redis-cli -p "$1" cluster info 2>/dev/null | grep -q 'cluster_state:ok'; }
if ! cluster_ok 17100 || ! cluster_ok 17101 || ! cluster_ok 17102; then
    # a missing or broken cluster is made anew
    for port in 17100 17101 17102; do
        redis-cli -p $port shutdown nosave >/dev/null 2>&1 || true
        rm -f "$DIR/nodes-$port.conf"
        start $port --cluster-enabled yes --cluster-config-file "nodes-$port.conf"
    done
    redis-cli --cluster create 127.0.0.1:17100 127.0.0.1:17101 127.0.0.1:17102 --cluster-replicas 0 --cluster-yes
fi
for port in 17100 17101 17102; do
    wait_for "cluster_ok $port"
done
echo "redis.sh: standalone 16400, sentinel 16401, master 16402 with sentinel 16403, cluster 17100-17102 are up"
