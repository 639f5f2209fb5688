#!/bin/bash
# Stops what stubs/start.sh started (the platform API replacement and mumble-server), by the
# process ids it kept in stubs/run/.
RUN=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)/run
for name in platform murmurd; do
    [ -f "$RUN/$name.pid" ] || continue
    PID=$(cat "$RUN/$name.pid")
    if grep -qa "$name" "/proc/$PID/cmdline" 2>/dev/null && kill "$PID"; then
        for _ in $(seq 50); do kill -0 "$PID" 2>/dev/null || break; sleep 0.1; done
        echo "stop.sh: stopped $name ($PID)"
    fi
    rm -f "$RUN/$name.pid"
done
