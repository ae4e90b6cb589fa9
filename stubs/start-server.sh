#!/usr/bin/env bash
# Stand-in for the sign-in server (see README): on first start makes a self-signed keystore for
# localhost with keytool, then serves AuthServer.java on the loopback port given.
# usage: stubs/start-server.sh PORT USERS_FILE [KEYSTORE]   (keystore password: changeit)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
port=$1
users=$2
keystore=${3:-standin-keystore.p12}
if [ ! -f "$keystore" ]; then
  keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$keystore" \
    -storepass changeit -keypass changeit -noprompt
fi
exec java "$here/AuthServer.java" "$port" "$users" "$keystore" changeit
