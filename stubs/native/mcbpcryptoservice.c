/*
 * Stand-in for libmcbpcryptoservice-jni, the native crypto library that NativeCryptoEngine
 * loads with System.loadLibrary("mcbpcryptoservice-jni"). The real library cannot be had. This one
 * implements the static natives that NativeCryptoEngine declares, in C with OpenSSL's libcrypto,
 * and computes what the keystore engine's McbpCryptoEngine computes for the same operation: same
 * algorithms, paddings, layouts and key roles.
 *
 * Local keys: one AES-128 key per role (L-DEK, DST-DEK, DST-MAC, RM-KEK, W-DEK) and key id,
 * derived as HMAC-SHA256(library secret, role ":" id). Bytes 0..15 are the key, bytes 16..31 the
 * fixed counter block of that key: like 003, data is encrypted under a local key with AES/CTR and
 * one fixed IV per key id, so ciphertext and plaintext have the same length. The DST-MAC key is an
 * HMAC-SHA512 key. The Java side keeps the current ids in WALLET_PREFERENCES and passes them to
 * initialize_engine, so the keys come back after a restart; "" is the id of a never-rolled key.
 * All state is global (the natives are static) and every native runs under one mutex.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/bn.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include <openssl/sha.h>
#include <openssl/x509.h>

#define JNI(ret, name, ...) JNIEXPORT ret JNICALL \
    Java_com_sylatix_mpsdk_mcbp_nativecrypto_NativeCryptoEngine_##name(JNIEnv *e, jclass cls, ##__VA_ARGS__)

enum { L_DEK, DST_DEK, DST_MAC, RM_KEK, W_DEK, ROLES };
static const char *ROLE_NAMES[ROLES] = { "L_DEK", "DST_DEK", "DST_MAC", "RM_KEK", "W_DEK" };
static const char SECRET[] = "mcbpcryptoservice-jni stand-in";
static const unsigned char ZERO_IV[16];

static char cur[ROLES][65];   /* current key id of each role */
static char alt[ROLES][65];   /* pending next key id, "" when none */
static BIGNUM *icc[5];        /* ICC RSA CRT key: U (qInv), P, Q, Dp, Dq */
static int icc_len;           /* modulus length in bytes, 0 until init_icc_key */

/* One call at a time: the caller's env, a sticky failure flag and the buffers of the call, all
 * wiped and freed when the call returns. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JNIEnv *env;
static int failed;
typedef struct { unsigned char *p; int n; } buf;
struct blk { struct blk *next; int n; unsigned char p[]; };
static struct blk *blocks;

static void enter(JNIEnv *e) {
    pthread_mutex_lock(&lock);
    env = e;
    failed = 0;
}

static void leave(void) {
    while (blocks) {
        struct blk *b = blocks;
        blocks = b->next;
        OPENSSL_cleanse(b->p, b->n);
        free(b);
    }
    pthread_mutex_unlock(&lock);
}

/* Throws a GeneralSecurityException (the first failure of a call wins); every step below does
 * nothing once a call has failed. */
static void fail(const char *msg) {
    if (!failed) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/security/GeneralSecurityException"), msg);
    }
    failed = 1;
}

static buf alloc(int n) {
    struct blk *b = calloc(1, sizeof *b + n + 1);
    b->n = n;
    b->next = blocks;
    blocks = b;
    return (buf) { b->p, n };
}

static buf in(jbyteArray a) {
    if (!failed && a == NULL) fail("Invalid input data");
    if (failed) return (buf) { NULL, 0 };
    buf r = alloc((*env)->GetArrayLength(env, a));
    (*env)->GetByteArrayRegion(env, a, 0, r.n, (jbyte *) r.p);
    return r;
}

static const char *id_in(jstring s) {
    if (!failed && s == NULL) fail("Invalid key id");
    if (failed) return "";
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    buf r = alloc(strlen(c));
    memcpy(r.p, c, r.n);
    (*env)->ReleaseStringUTFChars(env, s, c);
    if (r.n > 64) fail("Invalid key id");
    return (const char *) r.p;
}

static jbyteArray out(buf r) {
    jbyteArray a = NULL;
    if (!failed && (a = (*env)->NewByteArray(env, r.n)) != NULL) {
        (*env)->SetByteArrayRegion(env, a, 0, r.n, (jbyte *) r.p);
    }
    leave();
    return a;
}

static jstring out_str(const char *s) {
    jstring r = (*env)->NewStringUTF(env, s);
    leave();
    return r;
}

static buf cat(buf a, buf b) {
    if (failed) return a;
    buf r = alloc(a.n + b.n);
    memcpy(r.p, a.p, a.n);
    memcpy(r.p + a.n, b.p, b.n);
    return r;
}

/* ---- building blocks ---- */

static buf cipher(const EVP_CIPHER *c, const unsigned char *key, const unsigned char *iv, buf x, int enc) {
    if (failed) return x;
    buf r = alloc(x.n);
    int l1 = 0, l2 = 0;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int ok = c != NULL && EVP_CipherInit_ex(ctx, c, NULL, key, iv, enc)
            && EVP_CIPHER_CTX_set_padding(ctx, 0)
            && EVP_CipherUpdate(ctx, r.p, &l1, x.p, x.n)
            && EVP_CipherFinal_ex(ctx, r.p + l1, &l2);
    EVP_CIPHER_CTX_free(ctx);
    if (!ok) fail(c == NULL ? "Invalid key length" : "Invalid input size");
    return r;
}

/* mode: "ecb", "cbc" or "ctr"; the key length picks AES-128, -192 or -256 */
static const EVP_CIPHER *aes(buf key, const char *mode) {
    char name[16];
    snprintf(name, sizeof name, "aes-%d-%s", key.n * 8, mode);
    return failed ? NULL : EVP_get_cipherbyname(name);
}

static buf aes_ecb(buf key, buf x, int enc) {
    return cipher(aes(key, "ecb"), key.p, NULL, x, enc);
}

/* encryption (or decryption) under a local role key; id NULL means the current key */
static buf local(int role, const char *id, buf x) {
    unsigned char k[32];
    char msg[80];
    int n = snprintf(msg, sizeof msg, "%s:%s", ROLE_NAMES[role], id ? id : cur[role]);
    HMAC(EVP_sha256(), SECRET, sizeof SECRET - 1, (unsigned char *) msg, n, k, NULL);
    buf r = role == DST_MAC ? alloc(64) : cipher(EVP_aes_128_ctr(), k, k + 16, x, 1);
    if (role == DST_MAC && !failed) HMAC(EVP_sha512(), k, 16, x.p, x.n, r.p, NULL);
    OPENSSL_cleanse(k, sizeof k);
    return r;
}

static buf pad(buf x) {
    if (failed) return x;
    buf r = alloc(x.n + 16 - x.n % 16);
    memcpy(r.p, x.p, x.n);
    r.p[x.n] = 0x80;
    return r;
}

static buf unpad(buf x) {
    if (!failed && x.n < 16) fail("Invalid input size");
    for (int i = x.n - 1; !failed && i >= x.n - 16; i--) {
        if (x.p[i] == 0x80) return (buf) { x.p, i };
    }
    return x;
}

/* AES CBC-MAC with a zero IV over the padded data: the first 8 bytes of the last block */
static void check_cbc_mac(buf key, buf x, const unsigned char *mac) {
    buf c = cipher(aes(key, "cbc"), key.p, ZERO_IV, pad(x), 1);
    if (!failed && memcmp(c.p + c.n - 16, mac, 8) != 0) {
        fail("Calculated MAC does not match the received one");
    }
}

static buf cbc_mac(buf key, buf x) {
    buf c = cipher(aes(key, "cbc"), key.p, ZERO_IV, pad(x), 1);
    return failed ? c : (buf) { c.p + c.n - 16, 8 };
}

/* single DES as 3DES with three equal keys */
static buf des(const unsigned char *k8, buf x, int enc, int cbc) {
    unsigned char k[24];
    for (int i = 0; i < 3; i++) memcpy(k + 8 * i, k8, 8);
    buf r = cipher(cbc ? EVP_des_ede3_cbc() : EVP_des_ede3(), k, ZERO_IV, x, enc);
    OPENSSL_cleanse(k, sizeof k);
    return r;
}

/* ISO 9797-1 MAC algorithm 3, padding method 2 (the GENERATE AC cryptogram) */
static buf retail_mac(buf key, buf x) {
    if (!failed && key.n != 16) fail("Invalid session key length");
    if (failed) return x;
    buf p = alloc(x.n / 8 * 8 + 8);
    memcpy(p.p, x.p, x.n);
    p.p[x.n] = 0x80;
    buf c = des(key.p, p, 1, 1);
    if (failed) return c;
    return des(key.p, des(key.p + 8, (buf) { c.p + c.n - 8, 8 }, 0, 0), 1, 0);
}

/* 3DES CBC, zero IV, no padding (the COMPUTE CRYPTOGRAPHIC CHECKSUM cryptogram) */
static buf tdes_cbc(buf key, buf x) {
    if (!failed && key.n != 16 && key.n != 24) fail("Invalid 3DES key length");
    if (failed) return x;
    unsigned char k[24];
    memcpy(k, key.p, 16);
    memcpy(k + 16, key.p + (key.n == 24 ? 16 : 0), 8);
    buf r = cipher(EVP_des_ede3_cbc(), k, ZERO_IV, x, 1);
    OPENSSL_cleanse(k, sizeof k);
    return r;
}

/* the session key of a mobile key: HMAC-SHA256(key, session code), first 16 bytes */
static buf kdf(buf key, buf sessionCode) {
    if (failed) return key;
    unsigned char h[32];
    buf r = alloc(16);
    HMAC(EVP_sha256(), key.p, key.n, sessionCode.p, sessionCode.n, h, NULL);
    memcpy(r.p, h, 16);
    OPENSSL_cleanse(h, sizeof h);
    return r;
}

/* the counter block of the remote management envelope; dir 0 mobile to server, 1 the reverse */
static void iv_ctr(int counter, int dir, unsigned char iv[16]) {
    memset(iv, 0, 16);
    if (counter > 65535) fail("Invalid M2C");
    iv[0] = dir;
    if (counter > 255) iv[2] = (counter >> 8) & 0xFF;
    iv[3] = counter & 0xFF;
}

static void set_nibble(unsigned char *b, int t, int v) {
    b[t / 2] |= (v & 0x0F) << (t % 2 ? 0 : 4);
}

/* ISO 9564 format 4 PIN block: AES(K, AES(K, PIN field) XOR PAN field); the PAN is the rightmost
 * 16 decimal digits of SHA-1(payment app instance id) */
static buf pin_block(buf key, buf pin, buf paiId) {
    if (!failed && pin.n == 0) fail("Pin is null");
    if (!failed && (pin.n < 4 || pin.n > 12)) fail("Invalid pin length");
    if (failed) return pin;
    buf f = alloc(16), pan = alloc(16);
    set_nibble(f.p, 0, 4);
    set_nibble(f.p, 1, pin.n);
    for (int t = 2; t < 16; t++) set_nibble(f.p, t, t - 2 < pin.n ? pin.p[t - 2] : 0x0A);
    RAND_bytes(f.p + 8, 8);

    unsigned char h[SHA_DIGEST_LENGTH];
    SHA1(paiId.p, paiId.n, h);
    BIGNUM *bn = BN_bin2bn(h, sizeof h, NULL);
    char *dec = BN_bn2dec(bn), digits[17];
    int n = strlen(dec);
    snprintf(digits, sizeof digits, "%16s", n > 16 ? dec + n - 16 : dec);
    for (int i = 0; i < 16; i++) if (digits[i] == ' ') digits[i] = '0';
    OPENSSL_free(dec);
    BN_free(bn);
    set_nibble(pan.p, 0, 4);
    for (int i = 0; i < 16; i++) set_nibble(pan.p, i + 1, digits[i]);

    buf a = aes_ecb(key, f, 1);
    for (int i = 0; !failed && i < 16; i++) a.p[i] ^= pan.p[i];
    return aes_ecb(key, a, 1);
}

/* RSA-OAEP with SHA-256 and MGF1-SHA-256 under an X.509 SubjectPublicKeyInfo */
static buf oaep(buf der, buf x) {
    if (failed) return x;
    const unsigned char *q = der.p;
    EVP_PKEY *pk = d2i_PUBKEY(NULL, &q, der.n);
    EVP_PKEY_CTX *c = pk ? EVP_PKEY_CTX_new(pk, NULL) : NULL;
    buf r = alloc(pk ? EVP_PKEY_get_size(pk) : 0);
    size_t n = r.n;
    int ok = c && EVP_PKEY_encrypt_init(c) > 0
            && EVP_PKEY_CTX_set_rsa_padding(c, RSA_PKCS1_OAEP_PADDING) > 0
            && EVP_PKEY_CTX_set_rsa_oaep_md(c, EVP_sha256()) > 0
            && EVP_PKEY_CTX_set_rsa_mgf1_md(c, EVP_sha256()) > 0
            && EVP_PKEY_encrypt(c, r.p, &n, x.p, x.n) > 0;
    EVP_PKEY_CTX_free(c);
    EVP_PKEY_free(pk);
    if (!ok) fail("Invalid public key");
    r.n = n;
    return r;
}

/* raw RSA private operation with the ICC CRT key */
static buf rsa_private(buf x) {
    if (failed) return x;
    BN_CTX *ctx = BN_CTX_new();
    BIGNUM *m = BN_bin2bn(x.p, x.n, NULL), *n = BN_new(), *m1 = BN_new(), *m2 = BN_new(), *h = BN_new();
    BN_mul(n, icc[1], icc[2], ctx);
    buf r = alloc(BN_num_bytes(n));
    if (BN_cmp(m, n) >= 0) {
        fail("Input too large for RSA key");
    } else {
        BN_mod_exp(m1, m, icc[3], icc[1], ctx);
        BN_mod_exp(m2, m, icc[4], icc[2], ctx);
        BN_mod_sub(h, m1, m2, icc[1], ctx);
        BN_mod_mul(h, h, icc[0], icc[1], ctx);
        BN_mul(h, h, icc[2], ctx);
        BN_add(h, h, m2);
        BN_bn2binpad(h, r.p, r.n);
    }
    BN_clear_free(m);
    BN_free(n);
    BN_clear_free(m1);
    BN_clear_free(m2);
    BN_clear_free(h);
    BN_CTX_free(ctx);
    return r;
}

static const char *alternate(int role) {
    if (!alt[role][0]) {
        unsigned char r[16];
        RAND_bytes(r, sizeof r);
        for (int i = 0; i < 16; i++) sprintf(alt[role] + 2 * i, "%02x", r[i]);
    }
    return alt[role];
}

static void promote(int role) {
    if (alt[role][0]) {
        strcpy(cur[role], alt[role]);
        alt[role][0] = 0;
    }
}

/* ---- the natives of NativeCryptoEngine ---- */

JNI(void, initialize_1engine, jstring localDekId, jstring dataStorageDekId, jstring dataStorageMacKeyId,
        jstring remoteManagementKekId, jstring walletDekId) {
    enter(e);
    jstring ids[ROLES] = { localDekId, dataStorageDekId, dataStorageMacKeyId, remoteManagementKekId, walletDekId };
    for (int i = 0; i < ROLES; i++) {
        const char *id = id_in(ids[i]);
        if (!failed) strcpy(cur[i], id);
    }
    leave();
}

JNI(jbyteArray, encrypt_1data_1with_1local_1dek, jbyteArray clear) {
    enter(e);
    return out(local(L_DEK, NULL, in(clear)));
}

JNI(jbyteArray, encrypt_1data_1with_1remote_1kek, jbyteArray clear) {
    enter(e);
    return out(local(RM_KEK, NULL, in(clear)));
}

JNI(jbyteArray, encrypt_1wallet_1data, jbyteArray clear) {
    enter(e);
    return out(local(W_DEK, NULL, in(clear)));
}

JNI(jbyteArray, encrypt_1wallet_1data_1with_1key, jstring dataKeyId, jbyteArray clear) {
    enter(e);
    const char *id = id_in(dataKeyId);
    return out(local(W_DEK, id, in(clear)));
}

JNI(jbyteArray, encrypt_1data_1with_1data_1storage_1dek, jbyteArray clear) {
    enter(e);
    return out(local(DST_DEK, NULL, in(clear)));
}

JNI(jbyteArray, unencrypt_1data_1storage_1dek_1encrypted_1data, jbyteArray encryptedData) {
    enter(e);
    return out(local(DST_DEK, NULL, in(encryptedData)));
}

JNI(jbyteArray, get_1local_1dek_1encrypted_1idn, jbyteArray rmKekEncryptedDek, jbyteArray dekEncryptedIdn) {
    enter(e);
    buf idn = aes_ecb(local(RM_KEK, NULL, in(rmKekEncryptedDek)), in(dekEncryptedIdn), 0);
    /* a 16-byte IDN holds 8 random bytes, then the IDN value */
    if (!failed && idn.n != 16) fail("Invalid IDN");
    return out(local(L_DEK, NULL, (buf) { idn.p + 8, 8 }));
}

JNI(jbyteArray, encrypt_1session_1key, jbyteArray clear) {
    enter(e);
    return out(local(L_DEK, NULL, in(clear)));
}

JNI(jbyteArray, generate_1random_1generated_1key) {
    enter(e);
    buf rgk = alloc(16);
    RAND_bytes(rgk.p, rgk.n);
    return out(local(RM_KEK, NULL, rgk));
}

JNI(jbyteArray, encrypt_1pin_1block_1with_1rgk, jbyteArray rmKekEncryptedRgk, jbyteArray paymentAppInstanceId,
        jbyteArray walletDekEncryptedPin) {
    enter(e);
    return out(pin_block(local(RM_KEK, NULL, in(rmKekEncryptedRgk)), local(W_DEK, NULL, in(walletDekEncryptedPin)),
            in(paymentAppInstanceId)));
}

JNI(jbyteArray, encrypt_1pin_1block_1with_1dek, jbyteArray rmKekEncryptedDek, jbyteArray paymentAppInstanceId,
        jbyteArray walletDekEncryptedPin) {
    enter(e);
    return out(pin_block(local(RM_KEK, NULL, in(rmKekEncryptedDek)), local(W_DEK, NULL, in(walletDekEncryptedPin)),
            in(paymentAppInstanceId)));
}

JNI(jbyteArray, exchange_1dek_1for_1local_1dek, jbyteArray dekEncryptedData, jbyteArray rmKekEncryptedDek) {
    enter(e);
    return out(local(L_DEK, NULL, aes_ecb(local(RM_KEK, NULL, in(rmKekEncryptedDek)), in(dekEncryptedData), 0)));
}

JNI(jbyteArray, exchange_1icc_1kek_1for_1local_1dek, jbyteArray dekEncryptedIccKek, jbyteArray rmKekEncryptedDek,
        jbyteArray u, jbyteArray p, jbyteArray q, jbyteArray dp, jbyteArray dq) {
    enter(e);
    buf kek = unpad(aes_ecb(local(RM_KEK, NULL, in(rmKekEncryptedDek)), in(dekEncryptedIccKek), 0));
    jbyteArray parts[5] = { u, p, q, dp, dq };
    buf all = { NULL, 0 };
    for (int i = 0; i < 5; i++) all = cat(all, unpad(aes_ecb(kek, in(parts[i]), 0)));
    return out(local(L_DEK, NULL, all));
}

JNI(jbyteArray, exchange_1rgk_1for_1remote_1kek, jbyteArray rmKekEncryptedRgk, jbyteArray rgkEncryptedData) {
    enter(e);
    return out(local(RM_KEK, NULL, aes_ecb(local(RM_KEK, NULL, in(rmKekEncryptedRgk)), in(rgkEncryptedData), 0)));
}

JNI(jbyteArray, generate_1mac, jbyteArray data) {
    enter(e);
    return out(local(DST_MAC, NULL, in(data)));
}

JNI(jbyteArray, generate_1mac_1for_1key_1id, jbyteArray data, jstring keyId) {
    enter(e);
    const char *id = id_in(keyId);
    return out(local(DST_MAC, id, in(data)));
}

JNI(jboolean, is_1mac_1valid, jbyteArray data, jbyteArray mac) {
    enter(e);
    buf expected = local(DST_MAC, NULL, in(data)), given = in(mac);
    jboolean valid = !failed && given.n == expected.n && memcmp(given.p, expected.p, given.n) == 0;
    leave();
    return valid;
}

JNI(jbyteArray, build_1signed_1dynamic_1application_1data, jbyteArray ddaHeader, jbyteArray ddaTrailer,
        jbyteArray dadHeader, jbyteArray applicationData, jbyteArray encryptedIdn) {
    enter(e);
    buf idn = local(L_DEK, NULL, in(encryptedIdn)), idn8 = alloc(8), len = alloc(1);
    if (!failed) memcpy(idn8.p, idn.p + (idn.n == 16 ? 8 : 0), idn.n < 8 ? idn.n : 8);
    len.p[0] = 8;
    buf d = cat(cat(cat(in(dadHeader), len), idn8), in(applicationData)), h = alloc(SHA_DIGEST_LENGTH);
    if (!failed) SHA1(d.p, d.n, h.p);
    int range = icc_len - SHA_DIGEST_LENGTH - 2;
    if (!failed && icc_len == 0) fail("ICC key not initialized");
    if (!failed && d.n < range) fail("Dynamic application data too short");
    return out(rsa_private(cat(cat(cat(in(ddaHeader), (buf) { d.p, range }), h), in(ddaTrailer))));
}

#define ROLE_NATIVES(role, current, alternateId, rollover) \
    JNI(jstring, current) { enter(e); return out_str(cur[role]); } \
    JNI(jstring, alternateId) { enter(e); return out_str(alternate(role)); } \
    JNI(void, rollover) { enter(e); promote(role); leave(); }

ROLE_NATIVES(DST_DEK, get_1current_1data_1storage_1dek_1id, get_1alternate_1data_1storage_1dek_1id,
        rollover_1data_1storage_1dek)
ROLE_NATIVES(DST_MAC, get_1current_1data_1storage_1mac_1key_1id, get_1alternate_1data_1storage_1mac_1key_1id,
        rollover_1data_1storage_1mac_1key)
ROLE_NATIVES(L_DEK, get_1current_1local_1data_1dek_1id, get_1alternate_1local_1data_1dek_1id, rollover_1local_1dek)
ROLE_NATIVES(RM_KEK, get_1current_1rm_1kek_1key_1id, get_1alternate_1rm_1kek_1key_1id, rollover_1rm_1kek_1key)
ROLE_NATIVES(W_DEK, get_1current_1wallet_1dek_1id, get_1alternate_1wallet_1dek_1id, rollover_1wallet_1dek)

/* data leaves the key currentId for the key alternateId */
static jbyteArray roll(int role, jstring currentId, jstring alternateId, jbyteArray data) {
    const char *from = id_in(currentId), *to = id_in(alternateId);
    return out(local(role, to, local(role, from, in(data))));
}

JNI(jbyteArray, rollover_1data_1storage_1dek_1encrypted_1data, jstring currentId, jstring alternateId, jbyteArray data) {
    enter(e);
    return roll(DST_DEK, currentId, alternateId, data);
}

JNI(jbyteArray, rollover_1local_1dek_1encrypted_1data, jstring currentId, jstring alternateId, jbyteArray data) {
    enter(e);
    return roll(L_DEK, currentId, alternateId, data);
}

JNI(jbyteArray, rollover_1wallet_1dek_1encrypted_1data, jstring currentId, jstring alternateId, jbyteArray data) {
    enter(e);
    return roll(W_DEK, currentId, alternateId, data);
}

JNI(jbyteArray, rollover_1rm_1kek_1encrypted_1data, jstring currentId, jstring alternateId, jbyteArray data) {
    enter(e);
    return roll(RM_KEK, currentId, alternateId, data);
}

JNI(jbyteArray, generate_1ac, jbyteArray input, jbyteArray encryptedUmdKey, jbyteArray encryptedMdKey) {
    enter(e);
    buf x = in(input);
    return out(cat(retail_mac(local(L_DEK, NULL, in(encryptedUmdKey)), x),
            retail_mac(local(L_DEK, NULL, in(encryptedMdKey)), x)));
}

JNI(jbyteArray, compute_1cc, jbyteArray input, jbyteArray encryptedUmdKey, jbyteArray encryptedMdKey) {
    enter(e);
    buf x = in(input);
    return out(cat(tdes_cbc(local(L_DEK, NULL, in(encryptedUmdKey)), x),
            tdes_cbc(local(L_DEK, NULL, in(encryptedMdKey)), x)));
}

/* the session key: each of the first 8 PIN bytes, shifted left by one, XORed into both halves */
JNI(jbyteArray, derive_1session_1key_1from_1single_1use_1key, jbyteArray encryptedSingleUseKey,
        jbyteArray encryptedCurrentPin) {
    enter(e);
    buf key = local(L_DEK, NULL, in(encryptedSingleUseKey)), pin = local(W_DEK, NULL, in(encryptedCurrentPin));
    int n = pin.n < 8 ? pin.n : 8;
    if (!failed && key.n < n + 8) fail("Invalid single use key");
    for (int i = 0; !failed && i < n; i++) {
        key.p[i] ^= (unsigned char) (pin.p[i] << 1);
        key.p[i + 8] ^= (unsigned char) (pin.p[i] << 1);
    }
    return out(local(L_DEK, NULL, key));
}

/* C || MAC(8), C = AES-CBC(transport key, padded data); the result keeps its leading block */
JNI(jbyteArray, decrypt_1pushed_1remote_1data, jbyteArray data, jbyteArray encryptedMacKey,
        jbyteArray encryptedTransportKey) {
    enter(e);
    buf km = local(RM_KEK, NULL, in(encryptedMacKey)), kt = local(RM_KEK, NULL, in(encryptedTransportKey));
    buf d = in(data);
    if (!failed && d.n - 8 <= 16) fail("Invalid responseData message");
    buf c = { d.p, d.n - 8 };
    check_cbc_mac(km, c, d.p + c.n);
    return out(unpad(cipher(aes(kt, "cbc"), kt.p, ZERO_IV, c, 0)));
}

/* 00 counter(2) || AES-CTR(session transport key, data) || CBC-MAC(session MAC key) */
JNI(jbyteArray, build_1service_1request, jbyteArray data, jbyteArray encryptedMacKey, jbyteArray encryptedTransportKey,
        jbyteArray sessionCode, jint replayCounter) {
    enter(e);
    buf sc = in(sessionCode);
    buf km = kdf(local(RM_KEK, NULL, in(encryptedMacKey)), sc), kt = kdf(local(RM_KEK, NULL, in(encryptedTransportKey)), sc);
    unsigned char iv[16];
    iv_ctr(replayCounter, 0, iv);
    buf c = cipher(aes(kt, "ctr"), kt.p, iv, in(data), 1);
    return out(cat(cat((buf) { iv + 1, 3 }, c), cbc_mac(km, c)));
}

JNI(jbyteArray, decrypt_1service_1response, jbyteArray response, jbyteArray encryptedMacKey,
        jbyteArray encryptedTransportKey, jbyteArray sessionCode) {
    enter(e);
    buf sc = in(sessionCode);
    buf km = kdf(local(RM_KEK, NULL, in(encryptedMacKey)), sc), kt = kdf(local(RM_KEK, NULL, in(encryptedTransportKey)), sc);
    buf d = in(response);
    if (!failed && d.n - 11 <= 0) fail("Invalid responseData message");
    buf c = { d.p + 3, d.n - 11 };
    check_cbc_mac(km, c, d.p + 3 + c.n);
    unsigned char iv[16];
    if (!failed) iv_ctr((d.p[1] << 8) | d.p[2], 1, iv);
    return out(cipher(aes(kt, "ctr"), kt.p, iv, c, 0));
}

JNI(jbyteArray, calculate_1authentication_1code, jbyteArray mobileKeySetId, jbyteArray encryptedDeviceFingerPrint,
        jbyteArray sessionCode) {
    enter(e);
    buf d = cat(cat(in(mobileKeySetId), in(sessionCode)), local(W_DEK, NULL, in(encryptedDeviceFingerPrint)));
    buf h = alloc(SHA256_DIGEST_LENGTH);
    if (!failed) SHA256(d.p, d.n, h.p);
    return out(h);
}

JNI(jbyteArray, create_1signed_1rgk, jbyteArray encryptedRgk, jbyteArray cmsdPublicKey) {
    enter(e);
    return out(oaep(in(cmsdPublicKey), local(RM_KEK, NULL, in(encryptedRgk))));
}

JNI(jint, init_1icc_1key, jbyteArray encryptedIccKey) {
    enter(e);
    buf b = local(L_DEK, NULL, in(encryptedIccKey));
    int n = b.n / 5, size = 0;
    if (!failed && n == 0) fail("Invalid ICC key");
    if (!failed) {
        BN_CTX *ctx = BN_CTX_new();
        BIGNUM *modulus = BN_new();
        for (int i = 0; i < 5; i++) {
            BN_clear_free(icc[i]);
            icc[i] = BN_bin2bn(b.p + i * n, n, NULL);
        }
        BN_mul(modulus, icc[1], icc[2], ctx);
        size = icc_len = BN_num_bits(modulus) / 8;
        BN_free(modulus);
        BN_CTX_free(ctx);
    }
    leave();
    return size;
}

static jbyteArray digest(jbyteArray data, const EVP_MD *md) {
    if (data == NULL) {
        leave();
        return NULL;
    }
    buf d = in(data), h = alloc(EVP_MD_get_size(md));
    EVP_Digest(d.p, d.n, h.p, NULL, md, NULL);
    return out(h);
}

JNI(jbyteArray, sha_11, jbyteArray data) {
    enter(e);
    return digest(data, EVP_sha1());
}

JNI(jbyteArray, sha_1256, jbyteArray data) {
    enter(e);
    return digest(data, EVP_sha256());
}
