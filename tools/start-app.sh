#!/usr/bin/env bash
# Starts the app under Robolectric as Android would (AppStartTest): the stand-in controller site
# is started first when nothing listens on port 80. Prints what the first screen lists and writes
# target/start-screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
if ! (exec 3<>/dev/tcp/localhost/80) 2>/dev/null; then
  mkdir -p target/site-data
  java stubs/ControllerSite.java target/site-data > target/site.log 2>&1 &
  site=$!
  trap 'kill $site 2>/dev/null || true' EXIT
  for _ in $(seq 1 120); do
    (exec 3<>/dev/tcp/localhost/80) 2>/dev/null && break
    sleep 0.5
  done
fi
mvn -B -q test -Dtest=AppStartTest -Dsurefire.failIfNoSpecifiedTests=false
echo "screenshot: target/start-screen.png"
