#!/usr/bin/env bash
# Stand-in for the certificate authority that issues the server's and the clients' certificates.
# Run in the server's working folder: makes the CA (ca.jks, ca.pem) and serverKeyStore.jks (the
# server's key with the chain [server, CA], and the CA as a trusted entry) unless they exist, then
# for each client CN named on the command line NAME.p12 (key and chain) and NAME.pem (the same as
# PEM, for openssl s_client). Every password is key_store_password, the server's default.
set -e
PASS=key_store_password
kt() { keytool -noprompt -storepass "$PASS" "$@"; }
# issue ALIAS STORE DNAME [TYPE]: a new key in STORE whose certificate the CA signs
issue() {
  kt -genkeypair -keystore "$2" -storetype "${4:-PKCS12}" -keypass "$PASS" -alias "$1" -keyalg RSA -dname "$3" -validity 3650
  kt -importcert -keystore "$2" -alias ca -file ca.pem
  kt -certreq -keystore "$2" -alias "$1" | kt -gencert -keystore ca.jks -alias ca -rfc -validity 3650 > "$1.cer"
  kt -importcert -keystore "$2" -alias "$1" -file "$1.cer"
}
if [ ! -f ca.jks ]; then
  kt -genkeypair -keystore ca.jks -keypass "$PASS" -alias ca -keyalg RSA -dname CN=FileServerCA -ext bc:c -validity 3650
  kt -exportcert -keystore ca.jks -alias ca -rfc -file ca.pem
fi
[ -f serverKeyStore.jks ] || issue server serverKeyStore.jks CN=localhost JKS
for cn in "$@"; do
  issue "$cn" "$cn.p12" "CN=$cn"
  openssl pkcs12 -in "$cn.p12" -passin "pass:$PASS" -nodes -out "$cn.pem"
done
