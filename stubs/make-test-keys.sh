#!/bin/sh
# Makes test keys for runs of SecSigner by hand (stand-in for a signature card): a test CA and a
# signer's PKCS#12 key store whose password is the PIN, with keytool from the JDK.
#
#   stubs/make-test-keys.sh [folder] [pin]     (defaults: target, 123456; keytool wants a PIN of 6 or more characters)
#
# Writes into the folder:
#   test-ca.p12    the test CA's key store (password = PIN)
#   test-ca.cer    the test CA's certificate (DER)
#   signer.p12     the signer's key (alias "signer", certificate issued by the test CA); name it in
#                  secsigner.properties as softKeyStore=signer.p12 (relative to the program folder)
#   signer.cer     the signer's certificate (DER), e.g. as a recipient for encryption
# and, for the stand-in smart card (stubs/SmartCardStub.java, whose signature key is signer.p12):
#   card-aut.p12   its authentication key (alias "auth", key usage digitalSignature)
#   card-enc.cer   its decryption certificate (DER, key usage keyEncipherment; key in card-enc.p12)
set -e
DIR=${1:-target}
PIN=${2:-123456}
mkdir -p "$DIR"
cd "$DIR"
rm -f test-ca.p12 test-ca.cer signer.p12 signer.cer signer.csr card-aut.p12 card-enc.p12 card-enc.cer
KT="keytool -storetype PKCS12 -storepass $PIN -keypass $PIN"

$KT -genkeypair -keystore test-ca.p12 -alias ca -keyalg RSA -keysize 3072 -validity 3650 \
    -dname "CN=SecSigner Test CA, O=Test, C=DE" -ext bc:c -ext ku:c=keyCertSign,cRLSign
$KT -exportcert -keystore test-ca.p12 -alias ca -file test-ca.cer

$KT -genkeypair -keystore signer.p12 -alias signer -keyalg RSA -keysize 2048 -validity 730 \
    -dname "CN=Erika Mustermann, O=Test, C=DE"
$KT -certreq -keystore signer.p12 -alias signer -file signer.csr
$KT -gencert -keystore test-ca.p12 -alias ca -infile signer.csr -outfile signer.cer -validity 730 \
    -ext ku:c=digitalSignature,nonRepudiation,keyEncipherment
$KT -importcert -noprompt -keystore signer.p12 -alias ca -file test-ca.cer
$KT -importcert -keystore signer.p12 -alias signer -file signer.cer
rm -f signer.csr

# the stand-in card's authentication key and decryption certificate, issued by the test CA
for KEY in aut:auth:digitalSignature enc:enc:keyEncipherment; do
    NAME=card-${KEY%%:*}; ALIAS=$(echo $KEY | cut -d: -f2); KU=${KEY##*:}
    $KT -genkeypair -keystore $NAME.p12 -alias $ALIAS -keyalg RSA -keysize 2048 -validity 730 \
        -dname "CN=Erika Mustermann ($ALIAS), O=Test, C=DE"
    $KT -certreq -keystore $NAME.p12 -alias $ALIAS -file $NAME.csr
    $KT -gencert -keystore test-ca.p12 -alias ca -infile $NAME.csr -outfile $NAME.cer -validity 730 -ext ku:c=$KU
    $KT -importcert -noprompt -keystore $NAME.p12 -alias ca -file test-ca.cer
    $KT -importcert -keystore $NAME.p12 -alias $ALIAS -file $NAME.cer
    rm -f $NAME.csr
done
rm -f card-aut.cer
echo "Made $DIR/test-ca.p12, $DIR/test-ca.cer, $DIR/signer.p12, $DIR/signer.cer, $DIR/card-aut.p12 and $DIR/card-enc.cer (PIN $PIN)."
