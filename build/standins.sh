#!/bin/bash
# Settings that point the fixed host names of the code at the stand-in servers on this machine:
# a hosts file (for -Djdk.net.hosts.file), a TLS key whose certificate names those hosts (used by
# the stand-in servers), and a trust store that trusts that certificate (for the test JVM).
set -e
cd "$(dirname "$0")/.."
D=target/standins
HOSTS="localhost localhost.localdomain www.googleapis.com accounts.google.com login.live.com apis.live.net login.microsoftonline.com outlook.office.com api.login.yahoo.com social.yahooapis.com oauth.yandex.com passport.yandex.com login.yandex.ru connect.mail.ru api.screenname.aol.com autoconfig.thunderbird.net"
[ -f $D/trust.p12 ] && exit 0
mkdir -p $D
echo "127.0.0.1 $HOSTS" > $D/hosts
SAN="ip:127.0.0.1"
for h in $HOSTS; do SAN="$SAN,dns:$h"; done
keytool -genkeypair -noprompt -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=localhost" \
  -ext "SAN=$SAN" -keystore $D/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -noprompt -alias standin -keystore $D/server.p12 -storetype PKCS12 -storepass changeit -file $D/standin.crt
keytool -importcert -noprompt -alias standin -file $D/standin.crt -keystore $D/trust.p12 -storetype PKCS12 -storepass changeit
