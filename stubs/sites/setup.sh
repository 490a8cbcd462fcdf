#!/bin/sh
# Stand-in sites, part 1: makes at run time (nothing committed) the certificates and the hosts
# file that let the app reach the local stand-in server under the real host names.
#   OUTDIR/server.p12      server key + chain, signed by a throw-away CA (SAN = every host)
#   OUTDIR/truststore.p12  the CA, for -Djavax.net.ssl.trustStore
#   OUTDIR/hosts           "127.0.0.1 <host>" lines, for -Djdk.net.hosts.file
# Both stores are PKCS12 with password "changeit". Skips the work when all three exist for the
# same host list (a changed list makes them anew).
# Usage: setup.sh OUTDIR
set -e
OUT=${1:?usage: setup.sh OUTDIR}
PW=changeit

# Every host the app fetches, plus the image hosts the stand-in pages name.
HOSTS="myanimelist.net cdn.myanimelist.net
kitsu.io media.kitsu.io
graphql.anilist.co anilist.co s4.anilist.co
www.anime-planet.com
www.livechart.me u.livechart.me
mydramalist.com i.mydramalist.com
www.youtube.com i.ytimg.com
sdk-logs.example
localhost"

WANT=$(for h in $HOSTS; do echo "127.0.0.1 $h"; done)
if [ -f "$OUT/server.p12" ] && [ -f "$OUT/truststore.p12" ] && [ -f "$OUT/hosts" ] \
        && [ "$(cat "$OUT/hosts")" = "$WANT" ]; then
    exit 0
fi
mkdir -p "$OUT"
TMP="$OUT/tmp.$$"
rm -rf "$TMP"
mkdir -p "$TMP"
trap 'rm -rf "$TMP"' EXIT

SAN=""
for h in $HOSTS; do
    SAN="${SAN:+$SAN,}dns:$h"
done
SAN="$SAN,ip:127.0.0.1"

KT="keytool -noprompt -storetype PKCS12 -storepass $PW -keypass $PW"
$KT -genkeypair -keystore "$TMP/ca.p12" -alias ca -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=Kamuy stand-in sites CA" -ext bc:c=ca:true -ext ku:c=keyCertSign,cRLSign
$KT -exportcert -rfc -keystore "$TMP/ca.p12" -alias ca -file "$TMP/ca.pem"

$KT -genkeypair -keystore "$TMP/server.p12" -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=myanimelist.net"
$KT -certreq -keystore "$TMP/server.p12" -alias server -file "$TMP/server.csr"
$KT -gencert -keystore "$TMP/ca.p12" -alias ca -infile "$TMP/server.csr" -outfile "$TMP/server.pem" \
    -rfc -validity 3650 -ext "san=$SAN" -ext eku=serverAuth -ext ku:c=digitalSignature,keyEncipherment
$KT -importcert -keystore "$TMP/server.p12" -alias ca -file "$TMP/ca.pem"
$KT -importcert -keystore "$TMP/server.p12" -alias server -file "$TMP/server.pem"
$KT -importcert -keystore "$TMP/truststore.p12" -alias ca -file "$TMP/ca.pem"

echo "$WANT" > "$TMP/hosts"

cp "$TMP/ca.pem" "$OUT/ca.pem"
mv "$TMP/server.p12" "$OUT/server.p12"
mv "$TMP/truststore.p12" "$OUT/truststore.p12"
mv "$TMP/hosts" "$OUT/hosts"
