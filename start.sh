#!/usr/bin/env bash
# Starts the applet in IcedTea-Web's javaws on the SoftHSM2 token stand-in (stubs/softhsm-token.sh).
# The jars are signed with a throwaway key: answer "Run" when javaws asks.
set -eu
cd "$(dirname "$0")"
mvn -q -B package dependency:copy-dependencies -DskipTests -DincludeScope=runtime -DoutputDirectory=target/jnlp
[ -f target/token/softhsm2.conf ] || bash stubs/softhsm-token.sh
cp src/main/jnlp/cyveren.jnlp target/cyveren-1.0.jar target/jnlp/
[ -f target/sign.p12 ] || keytool -genkeypair -keystore target/sign.p12 -storepass changeit -alias cyveren \
    -keyalg RSA -dname "CN=CyveRen" -validity 365
for jar in target/jnlp/*.jar; do
    jarsigner -keystore target/sign.p12 -storepass changeit "$jar" cyveren > /dev/null
done
SOFTHSM2_CONF=$PWD/target/token/softhsm2.conf exec javaws -Xnofork \
    -J-Dpkcs11.library=/usr/lib/softhsm/libsofthsm2.so -jnlp target/jnlp/cyveren.jnlp
