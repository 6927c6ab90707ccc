#!/usr/bin/env bash
# Starts the app: the stand-in server, then Robolectric creating TutusApplication and launching the
# manifest's launcher activity; prints what the resumed screen shows.
cd "$(dirname "$0")/.."
exec bash tools/test.sh test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=true
