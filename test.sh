#!/usr/bin/env bash
# Builds the library and runs its tests against a real redis-server (Debian's package), started
# here on a loopback port of its own and stopped again, also on failure.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v redis-server >/dev/null; then
  SUDO=$([ "$(id -u)" = 0 ] || echo sudo)
  export DEBIAN_FRONTEND=noninteractive
  $SUDO apt-get update -q && $SUDO apt-get install -y -q redis-server
fi
PORT=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
redis-server --bind 127.0.0.1 --port "$PORT" --save '' --appendonly no >/dev/null &
REDIS_PID=$!
trap 'kill $REDIS_PID' EXIT
for _ in $(seq 50); do redis-cli -p "$PORT" ping >/dev/null 2>&1 && break; sleep 0.1; done
REDIS_SERVER=127.0.0.1:$PORT mvn -B test
