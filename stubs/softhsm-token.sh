#!/usr/bin/env bash
# Stand-in for the smart-card token reader (eTPKCS11 on slot 0): lays a fresh SoftHSM2 token
# under target/token, user PIN 1234, holding one RSA key whose certificate a throwaway test CA issued.
# Use it with SOFTHSM2_CONF=target/token/softhsm2.conf and -Dpkcs11.library=/usr/lib/softhsm/libsofthsm2.so.
set -eu
cd "$(dirname "$0")/.."
dir=$PWD/target/token
rm -rf "$dir" && mkdir -p "$dir/tokens"
export SOFTHSM2_CONF=$dir/softhsm2.conf
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\n' "$dir" > "$SOFTHSM2_CONF"
softhsm2-util --init-token --free --label SC_Reader --so-pin 123456 --pin 1234 > /dev/null
# SoftHSM2 makes the slot ID from the serial: zero it so that the token is in slot 0
serial=$(softhsm2-util --show-slots | sed -n 's/^ *Serial number: *//p' | head -n 1)
LC_ALL=C sed -i "s/$serial/0000000000000000/" "$dir"/tokens/*/token.object
printf 'name = SoftHSM\nlibrary = /usr/lib/softhsm/libsofthsm2.so\nslot = 0\n' > "$dir/pkcs11.cfg"
token="-keystore NONE -storetype PKCS11 -addprovider SunPKCS11 -providerArg $dir/pkcs11.cfg -storepass 1234"
ca="-keystore $dir/ca.p12 -storetype PKCS12 -storepass changeit -alias ca"
keytool -genkeypair $token -alias holder -keyalg RSA -keysize 2048 -dname "CN=Token Holder, O=CyveRen" -validity 365
keytool -genkeypair $ca -keyalg RSA -keysize 2048 -dname "CN=CyveRen Test CA, O=CyveRen" -ext bc:c -validity 365
keytool -certreq $token -alias holder | keytool -gencert $ca -validity 365 > "$dir/holder.pem"
keytool -exportcert -rfc $ca >> "$dir/holder.pem"
keytool -importcert -noprompt $token -alias holder -file "$dir/holder.pem"
