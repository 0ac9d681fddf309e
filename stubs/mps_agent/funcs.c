/*
 * Engine stand-in (replaces the native engine mps_agent): the top-level functions. Test page and
 * test label bytes, known printer models and printer labels, each computed from its input; the
 * device key for agent.c. announce_langs, device_public_key and trace_code128_fits, which the app
 * does not call, only refuse.
 */
#define _GNU_SOURCE
#include "mps.h"
#include <ctype.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

#define EXPORT __attribute__((visibility("default")))
#define DOTS_PER_MM 8 /* 203 dpi */

enum { MPS_CONFIG = 1, MPS_START = 2 };

static void w_text(Writer *w, const char *s) { w_raw(w, s, strlen(s)); }
#define W_LIT(w, s) w_raw(w, s, sizeof(s) - 1) /* may hold NUL bytes */

static void w_fmt(Writer *w, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
static void w_fmt(Writer *w, const char *fmt, ...)
{
    char line[256];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    w_text(w, line);
}

/* A ByteArray result: i32 length then the bytes. */
static RustBuffer bytes_result(Writer *body)
{
    Writer w = {0};
    w_bytes(&w, body->data, body->len);
    free(body->data);
    return w_finish(&w);
}

EXPORT uint32_t uniffi_mps_agent_fn_func_max_usb_chunk(RustCallStatus *st) { return 16384; }

EXPORT RustBuffer uniffi_mps_agent_fn_func_test_page_bytes(uint8_t paper_mm, RustBuffer cut_buf, RustCallStatus *st)
{
    Reader r = r_of(cut_buf);
    CutMode cut = r_cut(&r);
    rb_free(cut_buf);
    int cols = paper_mm == 58 ? 32 : paper_mm == 80 ? 48 : 0;
    if (!cols) {
        char msg[64];
        snprintf(msg, sizeof msg, "unsupported paper width %u mm (58 or 80)", paper_mm);
        status_error(st, MPS_CONFIG, msg);
        return rb_empty();
    }
    Writer w = {0};
    W_LIT(&w, "\x1b@\x1b" "a\x01\x1d!\x11\x1b" "E\x01" "TEST PAGE\n\x1d!\x00\x1b" "E\x00");
    w_fmt(&w, "%u mm paper, %d columns\n", paper_mm, cols);
    W_LIT(&w, "\x1b" "a\x00");
    for (int i = 0; i < cols; i++) w_u8(&w, '0' + (i + 1) % 10);
    w_u8(&w, '\n');
    for (int i = 0; i < cols; i++) w_u8(&w, '-');
    w_fmt(&w, "\nLEFT%*s\n", cols - 4, "RIGHT");
    for (int c = 33; c < 127; c++) {
        w_u8(&w, c);
        if ((c - 32) % cols == 0) w_u8(&w, '\n');
    }
    W_LIT(&w, "\n\x1b" "E\x01" "Bold\x1b" "E\x00 \x1b-\x01Underline\x1b-\x00\n");
    if (cut.tag == 1 || cut.tag == 2) W_LIT(&w, "\x1b" "d\x04");
    w_cut(&w, cut);
    return bytes_result(&w);
}

EXPORT RustBuffer uniffi_mps_agent_fn_func_label_test_bytes(RustBuffer buf, RustCallStatus *st)
{
    Reader r = r_of(buf);
    Label l = r_label(&r);
    rb_free(buf);
    int w_dots = l.width_mm * DOTS_PER_MM, h_dots = l.height_mm * DOTS_PER_MM;
    int tspl = !strcasecmp(l.lang, "TSPL"), zpl = !strcasecmp(l.lang, "ZPL");
    char msg[96];
    Writer w = {0};
    if (!l.width_mm || !l.height_mm)
        snprintf(msg, sizeof msg, "label size %ux%u mm is empty", l.width_mm, l.height_mm);
    else if (!tspl && !zpl)
        snprintf(msg, sizeof msg, "unsupported label language \"%.40s\" (TSPL or ZPL)", l.lang);
    else if (tspl) {
        w_fmt(&w, "SIZE %u mm,%u mm\r\nGAP %u mm,0 mm\r\nDIRECTION %d\r\nCLS\r\n", l.width_mm, l.height_mm,
              l.gap_mm, l.flip ? 1 : 0);
        w_fmt(&w, "BOX 8,8,%d,%d,2\r\n", w_dots - 8, h_dots - 8);
        w_text(&w, "TEXT 16,16,\"3\",0,1,1,\"TEST LABEL\"\r\n");
        w_fmt(&w, "TEXT 16,56,\"2\",0,1,1,\"%ux%u mm gap %u mm\"\r\nPRINT 1\r\n", l.width_mm, l.height_mm, l.gap_mm);
    } else {
        w_fmt(&w, "^XA\n^PW%d\n^LL%d\n^MN%c\n^PO%c\n", w_dots, h_dots, l.gap_mm ? 'Y' : 'N', l.flip ? 'I' : 'N');
        w_fmt(&w, "^FO8,8^GB%d,%d,2^FS\n", w_dots - 16, h_dots - 16);
        w_text(&w, "^FO16,16^A0N,32,32^FDTEST LABEL^FS\n");
        w_fmt(&w, "^FO16,56^A0N,24,24^FD%ux%u mm gap %u mm^FS\n^XZ\n", l.width_mm, l.height_mm, l.gap_mm);
    }
    free(l.lang);
    if (!w.len) {
        status_error(st, MPS_CONFIG, msg);
        return rb_empty();
    }
    return bytes_result(&w);
}

/* ---- Known printer models ---- */

static const struct { uint16_t vid; const char *brand, *kind; } VENDORS[] = {
    { 0x04B8, "Epson", "RECEIPT" },   { 0x0519, "Star", "RECEIPT" },   { 0x1504, "Bixolon", "RECEIPT" },
    { 0x1D90, "Citizen", "RECEIPT" }, { 0x0A5F, "Zebra", "LABEL" },    { 0x1203, "TSC", "LABEL" },
    { 0x04F9, "Brother", "LABEL" },   { 0x0922, "Dymo", "LABEL" },
};
#define N_VENDORS (sizeof VENDORS / sizeof VENDORS[0])

/* The value of an IEEE 1284 id field (e.g. "MFG:"), malloc'd, or NULL. */
static char *id_field(const char *id, const char *k1, const char *k2)
{
    for (const char *p = id; p && *p;) {
        while (*p == ' ' || *p == ';') p++;
        const char *colon = strchr(p, ':'), *end = strchr(p, ';');
        if (!end) end = p + strlen(p);
        if (colon && colon < end) {
            size_t kl = colon - p;
            if ((strlen(k1) == kl && !strncasecmp(p, k1, kl)) || (strlen(k2) == kl && !strncasecmp(p, k2, kl))) {
                const char *v = colon + 1;
                while (v < end && *v == ' ') v++;
                return v < end ? strndup(v, end - v) : NULL;
            }
        }
        p = *end ? end + 1 : end;
    }
    return NULL;
}

static const char *kind_of_cmd(const char *cmd)
{
    static const char *label[] = { "TSPL", "ZPL", "EPL", "CPCL" };
    char up[256];
    size_t i;
    for (i = 0; cmd && cmd[i] && i < sizeof up - 1; i++) up[i] = toupper((unsigned char)cmd[i]);
    up[i] = 0;
    for (i = 0; i < 4; i++)
        if (strstr(up, label[i])) return "LABEL";
    return strstr(up, "ESC/POS") || strstr(up, "ESCPOS") ? "RECEIPT" : NULL;
}

static void w_model(Writer *w, const char *brand, const char *model, const char *kind)
{
    w_u8(w, 1);
    w_str(w, brand);
    w_str(w, model);
    w_str(w, kind);
}

EXPORT RustBuffer uniffi_mps_agent_fn_func_known_printer_model(RustBuffer id_buf, RustBuffer vid_buf, RustBuffer name_buf,
                                                               RustCallStatus *st)
{
    Reader r1 = r_of(id_buf), r2 = r_of(vid_buf), r3 = r_of(name_buf);
    char *id = r_opt_str(&r1), *name = r_opt_str(&r3);
    int has_vid = r_u8(&r2);
    uint16_t vid = has_vid ? r_u16(&r2) : 0;
    rb_free(id_buf), rb_free(vid_buf), rb_free(name_buf);
    int v = -1;
    for (size_t i = 0; i < N_VENDORS; i++)
        if ((has_vid && VENDORS[i].vid == vid) || (v < 0 && name && strcasestr(name, VENDORS[i].brand))) v = i;
    char *mfg = id ? id_field(id, "MFG", "MANUFACTURER") : NULL, *mdl = id ? id_field(id, "MDL", "MODEL") : NULL;
    char *cmd = id ? id_field(id, "CMD", "COMMAND SET") : NULL;
    const char *kind = kind_of_cmd(cmd);
    Writer w = {0};
    if (mfg && mdl)
        w_model(&w, mfg, mdl, kind ? kind : v >= 0 ? VENDORS[v].kind : "RECEIPT");
    else if (v >= 0) {
        /* The model is the name without the brand in front. */
        const char *model = name ? name : "", *b = VENDORS[v].brand;
        if (!strncasecmp(model, b, strlen(b))) model += strlen(b);
        while (*model == ' ') model++;
        w_model(&w, VENDORS[v].brand, model, kind ? kind : VENDORS[v].kind);
    } else
        w_u8(&w, 0);
    free(id), free(name), free(mfg), free(mdl), free(cmd);
    return w_finish(&w);
}

EXPORT RustBuffer uniffi_mps_agent_fn_func_printer_label(RustBuffer labels, RustBuffer key_buf, uint32_t printer_count,
                                                         RustCallStatus *st)
{
    char *key = rb_string(key_buf);
    rb_free(key_buf);
    Reader r = r_of(labels);
    int32_t n = (int32_t)r_u32(&r);
    size_t at = 0, end = 0, lone = 0, lone_end = 0;
    for (int32_t i = 0; i < n && !r.err && !at; i++) {
        char *k = r_str(&r);
        size_t start = r.pos;
        free(r_label(&r).lang);
        if (!strcmp(k, key)) at = start, end = r.pos;
        if (i == 0) lone = start, lone_end = r.pos;
        free(k);
    }
    if (!at && n == 1 && printer_count == 1) at = lone, end = lone_end;
    Writer w = {0};
    w_u8(&w, at && !r.err);
    if (at && !r.err) w_raw(&w, labels.data + at, end - at);
    rb_free(labels);
    free(key);
    return w_finish(&w);
}

EXPORT RustBuffer uniffi_mps_agent_fn_func_announce_langs(RustBuffer locale_buf, RustBuffer local_buf, RustCallStatus *st)
{
    rb_free(locale_buf), rb_free(local_buf);
    status_error(st, MPS_START, "announce_langs is not supported by the engine stand-in");
    return rb_empty();
}

/* ---- Device key ---- */

static pthread_mutex_t key_mu = PTHREAD_MUTEX_INITIALIZER;

static EVP_PKEY *load_or_make_key(const char *dir)
{
    char path[4096], tmp[4100];
    snprintf(path, sizeof path, "%s/device_key.pem", dir);
    FILE *f = fopen(path, "r");
    EVP_PKEY *key = f ? PEM_read_PrivateKey(f, NULL, NULL, NULL) : NULL;
    if (f) fclose(f);
    if (key) return key;
    key = EVP_EC_gen("P-256");
    if (!key) return NULL;
    mkdir(dir, 0700);
    snprintf(tmp, sizeof tmp, "%s.tmp", path);
    mode_t old = umask(077);
    f = fopen(tmp, "w");
    umask(old);
    int ok = f && PEM_write_PrivateKey(f, key, NULL, NULL, 0, NULL, NULL);
    if (f && fclose(f)) ok = 0;
    if (!ok || rename(tmp, path)) {
        EVP_PKEY_free(key);
        return NULL;
    }
    return key;
}

char *device_public_key_text(const char *data_dir)
{
    pthread_mutex_lock(&key_mu);
    EVP_PKEY *key = load_or_make_key(data_dir);
    pthread_mutex_unlock(&key_mu);
    unsigned char *der = NULL;
    int n = key ? i2d_PUBKEY(key, &der) : -1;
    EVP_PKEY_free(key);
    if (n <= 0) return NULL;
    char *out = malloc(4 * ((n + 2) / 3) + 1);
    EVP_EncodeBlock((unsigned char *)out, der, n);
    OPENSSL_free(der);
    return out;
}

EXPORT RustBuffer uniffi_mps_agent_fn_func_device_public_key(RustBuffer dir_buf, RustCallStatus *st)
{
    rb_free(dir_buf);
    status_error(st, MPS_START, "device_public_key is not supported by the engine stand-in");
    return rb_empty();
}

EXPORT int8_t uniffi_mps_agent_fn_func_trace_code128_fits(uint8_t width_mm, RustBuffer payload, RustCallStatus *st)
{
    rb_free(payload);
    status_error(st, MPS_START, "trace_code128_fits is not supported by the engine stand-in");
    return 0;
}
