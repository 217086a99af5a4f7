#!/bin/bash
# Makes the certificate of the server stand-in (stubs/server): in <build dir>/server, server.p12
# (self-signed key and certificate for localhost and the update hosts) and truststore.p12 (that
# certificate, for -Djavax.net.ssl.trustStore). Kept when they exist. Password: changeit.
set -e
dir="$1/server"; pass=changeit
keytool=keytool; [ -n "$JAVA_HOME" ] && [ -x "$JAVA_HOME/bin/keytool" ] && keytool="$JAVA_HOME/bin/keytool"
[ -f "$dir/server.p12" ] && [ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"; rm -f "$dir/server.p12" "$dir/truststore.p12" "$dir/server.crt"
"$keytool" -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext SAN=dns:localhost,dns:updates.example,dns:dev.updates.example,dns:dev.update-server.example,ip:127.0.0.1 \
  -storetype PKCS12 -keystore "$dir/server.p12" -storepass "$pass" -keypass "$pass"
"$keytool" -exportcert -alias server -keystore "$dir/server.p12" -storepass "$pass" -rfc -file "$dir/server.crt"
"$keytool" -importcert -noprompt -alias server -file "$dir/server.crt" \
  -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass "$pass"
