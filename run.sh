#!/bin/bash
# Starts one of the programs built by "mvn package" in the current folder, e.g.
#   ./run.sh Control.ServiceControl
ROOT="$(cd "$(dirname "$0")" && pwd)"
exec java --add-exports java.sql.rowset/com.sun.rowset=ALL-UNNAMED \
  -cp "$ROOT/001_Test/target/moonlight-services-1.0.jar:$ROOT/001_Test/target/lib/*" "$@"
