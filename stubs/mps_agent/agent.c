/*
 * Engine stand-in (replaces the native engine mps_agent): the print agent, MpsAgent. It connects
 * to config.serverUrl on a background thread (wss://, or ws:// only with allowInsecureWs) with a
 * plain WebSocket client (RFC 6455; masked text frames of JSON, parsed by a minimal JSON reader),
 * retrying every few seconds, and keeps the status snapshot that status() returns. The protocol
 * is written at the top of the server stand-in, stubs/server/server.py.
 *
 * The server's TLS certificate is NOT verified: the server stand-in makes a self-signed one at
 * start, and this stand-in accepts any certificate.
 *
 * The device id, SSN and last event number are kept in dataDir/agent_identity, so a trusted
 * device shows as trusted again after a restart; the server confirms or corrects it on connect.
 */
#define _GNU_SOURCE
#include "mps.h"
#include <arpa/inet.h>
#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <openssl/sha.h>
#include <openssl/ssl.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#ifndef EXPORT
#define EXPORT __attribute__((visibility("default")))
#endif

#define RETRY_MS 3000          /* between connection attempts */
#define PRINTERS_EVERY_MS 3000 /* printer list check */
#define IO_TIMEOUT_S 10
#define MAX_EVENTS 50
#define MAX_MESSAGE (64u << 20)

static char *dup_or_null(const char *s) { return s ? strdup(s) : NULL; }

static void set_str(char **field, const char *v)
{
    free(*field);
    *field = dup_or_null(v);
}

static long long now_ms(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

/* ---- Minimal JSON: a tree of values, and a writer ---- */

enum { J_NULL, J_BOOL, J_NUM, J_STR, J_ARR, J_OBJ };
typedef struct Json {
    int type;
    double num;             /* J_NUM, J_BOOL */
    char *str;              /* J_STR */
    int n;                  /* J_ARR, J_OBJ */
    char **keys;            /* J_OBJ */
    struct Json **items;    /* J_ARR, J_OBJ */
} Json;

static void j_free(Json *j)
{
    if (!j) return;
    for (int i = 0; i < j->n; i++) {
        if (j->keys) free(j->keys[i]);
        j_free(j->items[i]);
    }
    free(j->keys);
    free(j->items);
    free(j->str);
    free(j);
}

static void j_ws(const char **p) { while (**p == ' ' || **p == '\t' || **p == '\n' || **p == '\r') (*p)++; }

static int hex4(const char *p, unsigned *v)
{
    *v = 0;
    for (int i = 0; i < 4; i++) {
        int c = p[i], d = isdigit(c) ? c - '0' : (c >= 'a' && c <= 'f') ? c - 'a' + 10 : (c >= 'A' && c <= 'F') ? c - 'A' + 10 : -1;
        if (d < 0) return -1;
        *v = *v << 4 | d;
    }
    return 0;
}

static char *j_parse_string(const char **p)
{
    if (**p != '"') return NULL;
    (*p)++;
    Writer w = {0};
    while (**p && **p != '"') {
        unsigned char c = *(*p)++;
        if (c != '\\') { w_u8(&w, c); continue; }
        char e = *(*p)++;
        switch (e) {
        case 'b': w_u8(&w, '\b'); break;
        case 'f': w_u8(&w, '\f'); break;
        case 'n': w_u8(&w, '\n'); break;
        case 'r': w_u8(&w, '\r'); break;
        case 't': w_u8(&w, '\t'); break;
        case 'u': {
            unsigned u, lo;
            if (hex4(*p, &u)) goto bad;
            *p += 4;
            if (u >= 0xD800 && u < 0xDC00 && (*p)[0] == '\\' && (*p)[1] == 'u' && !hex4(*p + 2, &lo)
                && lo >= 0xDC00 && lo < 0xE000) {
                u = 0x10000 + ((u - 0xD800) << 10) + (lo - 0xDC00);
                *p += 6;
            }
            if (u < 0x80) w_u8(&w, u);
            else if (u < 0x800) { w_u8(&w, 0xC0 | u >> 6); w_u8(&w, 0x80 | (u & 0x3F)); }
            else if (u < 0x10000) { w_u8(&w, 0xE0 | u >> 12); w_u8(&w, 0x80 | (u >> 6 & 0x3F)); w_u8(&w, 0x80 | (u & 0x3F)); }
            else { w_u8(&w, 0xF0 | u >> 18); w_u8(&w, 0x80 | (u >> 12 & 0x3F)); w_u8(&w, 0x80 | (u >> 6 & 0x3F)); w_u8(&w, 0x80 | (u & 0x3F)); }
            break;
        }
        case 0: goto bad;
        default: w_u8(&w, e); break;
        }
    }
    if (**p != '"') goto bad;
    (*p)++;
    w_u8(&w, 0);
    return (char *)w.data;
bad:
    free(w.data);
    return NULL;
}

static Json *j_parse(const char **p, int depth)
{
    if (depth > 32) return NULL;
    j_ws(p);
    Json *j = calloc(1, sizeof *j);
    char c = **p;
    if (c == '{' || c == '[') {
        j->type = c == '{' ? J_OBJ : J_ARR;
        char close = c == '{' ? '}' : ']';
        (*p)++;
        j_ws(p);
        if (**p == close) { (*p)++; return j; }
        for (;;) {
            char *key = NULL;
            if (j->type == J_OBJ) {
                j_ws(p);
                if (!(key = j_parse_string(p))) goto bad;
                j_ws(p);
                if (**p != ':') { free(key); goto bad; }
                (*p)++;
            }
            Json *v = j_parse(p, depth + 1);
            if (!v) { free(key); goto bad; }
            j->items = realloc(j->items, (j->n + 1) * sizeof *j->items);
            if (j->type == J_OBJ) j->keys = realloc(j->keys, (j->n + 1) * sizeof *j->keys), j->keys[j->n] = key;
            j->items[j->n++] = v;
            j_ws(p);
            if (**p == ',') { (*p)++; continue; }
            if (**p == close) { (*p)++; return j; }
            goto bad;
        }
    } else if (c == '"') {
        j->type = J_STR;
        if (!(j->str = j_parse_string(p))) goto bad;
    } else if (!strncmp(*p, "true", 4) || !strncmp(*p, "false", 5)) {
        j->type = J_BOOL;
        j->num = c == 't';
        *p += c == 't' ? 4 : 5;
    } else if (!strncmp(*p, "null", 4)) {
        *p += 4;
    } else {
        char *end;
        j->type = J_NUM;
        j->num = strtod(*p, &end);
        if (end == *p) goto bad;
        *p = end;
    }
    return j;
bad:
    j_free(j);
    return NULL;
}

static Json *j_get(const Json *o, const char *key)
{
    if (!o || o->type != J_OBJ) return NULL;
    for (int i = 0; i < o->n; i++)
        if (!strcmp(o->keys[i], key)) return o->items[i];
    return NULL;
}

/* A string field, or a number written as text; NULL otherwise. Valid until the next call. */
static const char *j_text(const Json *o, const char *key)
{
    static __thread char num[32];
    Json *v = j_get(o, key);
    if (v && v->type == J_STR) return v->str;
    if (v && v->type == J_NUM) { snprintf(num, sizeof num, "%.15g", v->num); return num; }
    return NULL;
}

/* Detaches a field from its object (the object keeps a null in its place). */
static Json *j_take(Json *o, const char *key)
{
    if (!o || o->type != J_OBJ) return NULL;
    for (int i = 0; i < o->n; i++)
        if (!strcmp(o->keys[i], key)) {
            Json *v = o->items[i];
            o->items[i] = calloc(1, sizeof(Json));
            return v;
        }
    return NULL;
}

static void js_raw(Writer *w, const char *s) { w_raw(w, s, strlen(s)); }

static void js_str(Writer *w, const char *s)
{
    if (!s) { js_raw(w, "null"); return; }
    w_u8(w, '"');
    for (const unsigned char *p = (const unsigned char *)s; *p; p++) {
        if (*p == '"' || *p == '\\') { w_u8(w, '\\'); w_u8(w, *p); }
        else if (*p < 0x20) { char e[8]; snprintf(e, sizeof e, "\\u%04x", *p); js_raw(w, e); }
        else w_u8(w, *p);
    }
    w_u8(w, '"');
}

static void js_field(Writer *w, const char *key, const char *value)
{
    if (w->len && w->data[w->len - 1] != '{') w_u8(w, ',');
    js_str(w, key);
    w_u8(w, ':');
    js_str(w, value);
}

/* Ends a Writer holding text: NUL-terminated, owned by the caller. */
static char *js_done(Writer *w)
{
    w_u8(w, 0);
    char *s = (char *)w->data;
    w->data = NULL;
    return s;
}

/* ---- Connection: TCP, optionally TLS, then WebSocket frames ---- */

typedef struct { int fd; SSL *ssl; } Conn;

static int io_write(Conn *c, const void *buf, size_t n)
{
    const char *p = buf;
    while (n > 0) {
        int k = c->ssl ? SSL_write(c->ssl, p, (int)n) : (int)send(c->fd, p, n, MSG_NOSIGNAL);
        if (k <= 0) return -1;
        p += k;
        n -= k;
    }
    return 0;
}

static int io_read_exact(Conn *c, void *buf, size_t n)
{
    char *p = buf;
    while (n > 0) {
        int k = c->ssl ? SSL_read(c->ssl, p, n > 1 << 30 ? 1 << 30 : (int)n) : (int)recv(c->fd, p, n, 0);
        if (k <= 0) return -1;
        p += k;
        n -= k;
    }
    return 0;
}

/* 1 when a read will not block, 0 on timeout, -1 on error. */
static int io_wait(Conn *c, int ms)
{
    if (c->ssl && SSL_has_pending(c->ssl)) return 1;
    struct pollfd pfd = { c->fd, POLLIN, 0 };
    int r = poll(&pfd, 1, ms);
    return r < 0 && errno == EINTR ? 0 : r;
}

static void conn_close(Conn *c)
{
    if (c->ssl) { SSL_shutdown(c->ssl); SSL_free(c->ssl); c->ssl = NULL; }
    if (c->fd >= 0) close(c->fd);
    c->fd = -1;
}

static int ws_send(Conn *c, int op, const void *data, size_t n)
{
    Writer w = {0};
    uint8_t mask[4];
    RAND_bytes(mask, 4);
    w_u8(&w, 0x80 | op);
    if (n < 126) w_u8(&w, 0x80 | n);
    else if (n < 65536) { w_u8(&w, 0x80 | 126); w_u16(&w, n); }
    else { w_u8(&w, 0x80 | 127); w_u64(&w, n); }
    w_raw(&w, mask, 4);
    size_t head = w.len;
    w_raw(&w, data, n);
    for (size_t i = 0; i < n; i++) w.data[head + i] ^= mask[i % 4];
    int r = io_write(c, w.data, w.len);
    free(w.data);
    return r;
}

static int ws_send_text(Conn *c, const char *text) { return ws_send(c, 1, text, strlen(text)); }

/* One whole message into *out (NUL-terminated): 1; the peer closed: 0; an error: -1. */
static int ws_recv(Conn *c, char **out)
{
    Writer msg = {0};
    *out = NULL;
    for (;;) {
        uint8_t h[2], ext[8], mask[4] = {0};
        if (io_read_exact(c, h, 2)) goto fail;
        int op = h[0] & 0x0F, fin = h[0] & 0x80;
        uint64_t n = h[1] & 0x7F;
        if (n == 126) { if (io_read_exact(c, ext, 2)) goto fail; n = (uint64_t)ext[0] << 8 | ext[1]; }
        else if (n == 127) {
            if (io_read_exact(c, ext, 8)) goto fail;
            n = 0;
            for (int i = 0; i < 8; i++) n = n << 8 | ext[i];
        }
        if ((h[1] & 0x80) && io_read_exact(c, mask, 4)) goto fail;
        if (n > MAX_MESSAGE || msg.len + n > MAX_MESSAGE) goto fail;
        uint8_t *payload = malloc(n ? n : 1);
        if (n && io_read_exact(c, payload, n)) { free(payload); goto fail; }
        for (uint64_t i = 0; i < n; i++) payload[i] ^= mask[i % 4];
        if (op == 8) { free(payload); free(msg.data); return 0; }
        if (op == 9) ws_send(c, 10, payload, n);
        if (op <= 2) w_raw(&msg, payload, n);
        free(payload);
        if (op <= 2 && fin) { *out = js_done(&msg); return 1; }
    }
fail:
    free(msg.data);
    return -1;
}

/* ---- The agent ---- */

typedef struct {
    uint64_t seq;
    char *job_no, *template, *target, *locale, *status, *error_code;
} Event;

typedef struct {
    pthread_mutex_t mu;
    pthread_t thread;
    int joined;
    volatile int stopping;
    /* configuration */
    int tls;
    char *host, *port, *path, *data_dir, *version, *public_key, *device_json;
    CutMode cut;
    uint64_t printer;
    /* status, under mu */
    const char *connection, *device_state;
    char *device_id, *ssn, *pairing_code, *last_error;
    int64_t pairing_expires;
    uint64_t printed, failed, seq;
    Event events[MAX_EVENTS];
    int n_events;
    Json *names, *labels;
    /* worker thread only */
    char *printers_sent;
} Agent;

static char *identity_path(Agent *a)
{
    char *p = malloc(strlen(a->data_dir) + 32);
    sprintf(p, "%s/agent_identity", a->data_dir);
    return p;
}

/* Under mu. */
static void identity_save(Agent *a)
{
    char *path = identity_path(a), *tmp = malloc(strlen(path) + 8);
    sprintf(tmp, "%s.tmp", path);
    FILE *f = fopen(tmp, "w");
    if (f) {
        if (a->device_id && a->ssn) fprintf(f, "deviceId=%s\nssn=%s\n", a->device_id, a->ssn);
        fprintf(f, "seq=%llu\n", (unsigned long long)a->seq);
        if (fclose(f) == 0) rename(tmp, path);
    }
    free(tmp);
    free(path);
}

static void identity_load(Agent *a)
{
    char *path = identity_path(a), line[512];
    FILE *f = fopen(path, "r");
    free(path);
    if (!f) return;
    while (fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        if (!strncmp(line, "deviceId=", 9)) set_str(&a->device_id, line + 9);
        else if (!strncmp(line, "ssn=", 4)) set_str(&a->ssn, line + 4);
        else if (!strncmp(line, "seq=", 4)) a->seq = strtoull(line + 4, NULL, 10);
    }
    fclose(f);
    if (a->device_id && a->ssn) a->device_state = "TRUSTED";
}

static int stopped(Agent *a) { return __atomic_load_n(&a->stopping, __ATOMIC_SEQ_CST); }

/* Sleeps up to ms, waking early when the agent stops. */
static void nap(Agent *a, int ms)
{
    for (int t = 0; t < ms && !stopped(a); t += 100) usleep(100 * 1000);
}

static int tcp_connect(Agent *a, char *err, size_t errn)
{
    struct addrinfo hints = {0}, *res = NULL;
    hints.ai_socktype = SOCK_STREAM;
    int rc = getaddrinfo(a->host, a->port, &hints, &res);
    if (rc) {
        snprintf(err, errn, "cannot resolve %s: %s", a->host, gai_strerror(rc));
        return -1;
    }
    int fd = -1, e = ETIMEDOUT;
    for (struct addrinfo *ai = res; ai && fd < 0 && !stopped(a); ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype | SOCK_CLOEXEC, ai->ai_protocol);
        if (fd < 0) { e = errno; continue; }
        fcntl(fd, F_SETFL, O_NONBLOCK);
        e = connect(fd, ai->ai_addr, ai->ai_addrlen) == 0 ? 0 : errno;
        for (int t = 0; e == EINPROGRESS && t < 5000 && !stopped(a); t += 200) {
            struct pollfd pfd = { fd, POLLOUT, 0 };
            if (poll(&pfd, 1, 200) > 0) {
                socklen_t len = sizeof e;
                getsockopt(fd, SOL_SOCKET, SO_ERROR, &e, &len);
            }
        }
        if (e == EINPROGRESS) e = ETIMEDOUT;
        if (e) { close(fd); fd = -1; }
    }
    freeaddrinfo(res);
    if (fd < 0) {
        snprintf(err, errn, "cannot connect to %s:%s: %s", a->host, a->port, strerror(e));
        return -1;
    }
    fcntl(fd, F_SETFL, 0);
    struct timeval tv = { IO_TIMEOUT_S, 0 };
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
    int one = 1;
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    return fd;
}

static void b64(const uint8_t *in, int n, char *out) { EVP_EncodeBlock((unsigned char *)out, in, n); }

/* TCP, TLS (certificate not verified, see the top), then the WebSocket upgrade. */
static int conn_open(Agent *a, Conn *c, SSL_CTX *ctx, char *err, size_t errn)
{
    c->ssl = NULL;
    if ((c->fd = tcp_connect(a, err, errn)) < 0) return -1;
    if (a->tls) {
        c->ssl = SSL_new(ctx);
        SSL_set_fd(c->ssl, c->fd);
        struct in6_addr ip;
        if (inet_pton(AF_INET, a->host, &ip) != 1 && inet_pton(AF_INET6, a->host, &ip) != 1)
            SSL_set_tlsext_host_name(c->ssl, a->host);
        if (SSL_connect(c->ssl) != 1) {
            unsigned long e = ERR_get_error();
            snprintf(err, errn, "TLS handshake with %s:%s failed: %s", a->host, a->port,
                     e ? ERR_reason_error_string(e) : "connection closed");
            ERR_clear_error();
            SSL_free(c->ssl);
            c->ssl = NULL;
            goto fail;
        }
    }
    uint8_t nonce[16], digest[SHA_DIGEST_LENGTH];
    char key[32], want[40], req[1024], resp[8192];
    RAND_bytes(nonce, sizeof nonce);
    b64(nonce, sizeof nonce, key);
    snprintf(req, sizeof req, "GET %s HTTP/1.1\r\nHost: %s:%s\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
             "Sec-WebSocket-Key: %s\r\nSec-WebSocket-Version: 13\r\n\r\n", a->path, a->host, a->port, key);
    size_t n = 0;
    if (io_write(c, req, strlen(req))) goto io_fail;
    while (n < 4 || memcmp(resp + n - 4, "\r\n\r\n", 4)) {
        if (n + 1 >= sizeof resp || io_read_exact(c, resp + n, 1)) goto io_fail;
        n++;
    }
    resp[n] = 0;
    char accept_src[96];
    snprintf(accept_src, sizeof accept_src, "%s258EAFA5-E914-47DA-95CA-C5AB0DC85B11", key);
    SHA1((const unsigned char *)accept_src, strlen(accept_src), digest);
    b64(digest, sizeof digest, want);
    const char *h = strcasestr(resp, "\r\nSec-WebSocket-Accept:");
    if (strncmp(resp, "HTTP/1.1 101", 12) || !h) {
        snprintf(err, errn, "server refused the WebSocket upgrade: %.*s", (int)strcspn(resp, "\r\n"), resp);
        goto fail;
    }
    for (h += 23; *h == ' '; h++) {}
    if (strncmp(h, want, strlen(want))) {
        snprintf(err, errn, "server answered the WebSocket upgrade with a wrong accept key");
        goto fail;
    }
    return 0;
io_fail:
    snprintf(err, errn, "connection to %s:%s lost during the WebSocket upgrade", a->host, a->port);
fail:
    conn_close(c);
    return -1;
}

static void send_hello(Agent *a, Conn *c)
{
    Writer w = {0};
    js_raw(&w, "{");
    js_field(&w, "type", "hello");
    js_field(&w, "agentVersion", a->version);
    js_field(&w, "publicKey", a->public_key);
    js_raw(&w, ",\"device\":");
    js_raw(&w, a->device_json);
    js_raw(&w, "}");
    char *s = js_done(&w);
    ws_send_text(c, s);
    free(s);
}

/* Sends the app's printer list when it differs from the last one sent (always when force). */
static int send_printers(Agent *a, Conn *c, int force)
{
    RustBuffer rb = usb_list_printers(a->printer);
    Reader r = r_of(rb);
    Writer w = {0};
    js_raw(&w, "{\"type\":\"printers\",\"printers\":[");
    uint32_t count = r_u32(&r);
    for (uint32_t i = 0; i < count && !r.err; i++) {
        /* MpsLocalPrinter: key, label, vid?, pid?, serial?, port?, connected, authorized, online?,
         * isDefault, lastOk?, lastAt?, lastErrorCode?, deviceId? */
        char *key = r_str(&r), *label = r_str(&r);
        if (r_u8(&r)) r_u16(&r);
        if (r_u8(&r)) r_u16(&r);
        free(r_opt_str(&r));
        free(r_opt_str(&r));
        r_bool(&r);
        r_bool(&r);
        int has_online = r_u8(&r), online = has_online ? r_bool(&r) : 0;
        r_bool(&r);
        if (r_u8(&r)) r_bool(&r);
        if (r_u8(&r)) r_u64(&r);
        free(r_opt_str(&r));
        free(r_opt_str(&r));
        if (!r.err) {
            if (i) js_raw(&w, ",");
            js_raw(&w, "{");
            js_field(&w, "key", key);
            js_field(&w, "label", label);
            js_raw(&w, has_online ? (online ? ",\"online\":true}" : ",\"online\":false}") : ",\"online\":null}");
        }
        free(key);
        free(label);
    }
    rb_free(rb);
    js_raw(&w, "]}");
    char *s = js_done(&w);
    int rc = 0;
    if (force || !a->printers_sent || strcmp(s, a->printers_sent)) {
        rc = ws_send_text(c, s);
        free(a->printers_sent);
        a->printers_sent = s;
    } else {
        free(s);
    }
    return rc;
}

static void send_result(Conn *c, const char *job_no, int ok, const char *code, const char *message)
{
    Writer w = {0};
    js_raw(&w, "{");
    js_field(&w, "type", "result");
    js_field(&w, "jobNo", job_no);
    js_raw(&w, ok ? ",\"ok\":true" : ",\"ok\":false");
    js_field(&w, "errorCode", code);
    js_field(&w, "message", message);
    js_raw(&w, "}");
    char *s = js_done(&w);
    ws_send_text(c, s);
    free(s);
}

static uint8_t *b64_decode(const char *s, size_t *n)
{
    size_t len = strlen(s);
    if (len % 4) return NULL;
    uint8_t *out = malloc(len / 4 * 3 + 1);
    int k = EVP_DecodeBlock(out, (const unsigned char *)s, (int)len);
    if (k < 0) { free(out); return NULL; }
    for (size_t i = len; i > 0 && s[i - 1] == '='; i--) k--;
    *n = k;
    return out;
}

/* Prints a job for a trusted device: its bytes, then the configured cut; answers the server. */
static void on_job(Agent *a, Conn *c, Json *msg)
{
    char *job_no = dup_or_null(j_text(msg, "jobNo"));
    const char *template = j_text(msg, "template"), *target = j_text(msg, "target");
    const char *locale = j_text(msg, "locale"), *key = j_text(msg, "printer"), *data = j_text(msg, "data");
    pthread_mutex_lock(&a->mu);
    int trusted = a->device_state && !strcmp(a->device_state, "TRUSTED");
    pthread_mutex_unlock(&a->mu);
    if (!trusted) {
        send_result(c, job_no, 0, "NOT_TRUSTED", "device is not trusted");
        free(job_no);
        return;
    }
    size_t n = 0;
    uint8_t *bytes = data ? b64_decode(data, &n) : NULL;
    char *err = NULL;
    const char *code = NULL;
    if (!bytes) {
        code = "INVALID_JOB";
        err = strdup("job data is not base64");
    } else {
        Writer w = {0};
        w_raw(&w, bytes, n);
        w_cut(&w, a->cut);
        int rc = usb_write_job(a->printer, target ? target : "", key, w.data, w.len, &err);
        free(w.data);
        if (rc) code = printer_error_code(rc);
    }
    free(bytes);
    pthread_mutex_lock(&a->mu);
    if (code) a->failed++; else a->printed++;
    if (a->n_events == MAX_EVENTS) {
        Event *e = &a->events[0];
        free(e->job_no); free(e->template); free(e->target); free(e->locale); free(e->status); free(e->error_code);
        memmove(a->events, a->events + 1, (MAX_EVENTS - 1) * sizeof(Event));
        a->n_events--;
    }
    a->events[a->n_events++] = (Event){ ++a->seq, strdup(job_no ? job_no : ""), strdup(template ? template : ""),
                                        strdup(target ? target : ""), strdup(locale ? locale : ""),
                                        strdup(code ? "FAILED" : "PRINTED"), dup_or_null(code) };
    identity_save(a);
    pthread_mutex_unlock(&a->mu);
    send_result(c, job_no, !code, code, err);
    free(err);
    free(job_no);
}

static void on_message(Agent *a, Conn *c, const char *text)
{
    const char *p = text;
    Json *msg = j_parse(&p, 0);
    const char *type = j_text(msg, "type");
    if (!type) { j_free(msg); return; }
    if (!strcmp(type, "job")) { on_job(a, c, msg); j_free(msg); return; }
    pthread_mutex_lock(&a->mu);
    if (!strcmp(type, "pairing")) {
        a->device_state = "PENDING_PAIRING";
        set_str(&a->pairing_code, j_text(msg, "code"));
        Json *exp = j_get(msg, "expiresAt");
        a->pairing_expires = exp && exp->type == J_NUM ? (int64_t)exp->num : 0;
        set_str(&a->device_id, NULL);
        set_str(&a->ssn, NULL);
        identity_save(a);
    } else if (!strcmp(type, "trusted")) {
        a->device_state = "TRUSTED";
        set_str(&a->device_id, j_text(msg, "deviceId"));
        set_str(&a->ssn, j_text(msg, "ssn"));
        set_str(&a->pairing_code, NULL);
        identity_save(a);
    } else if (!strcmp(type, "revoked")) {
        a->device_state = "REVOKED";
        set_str(&a->device_id, NULL);
        set_str(&a->ssn, NULL);
        set_str(&a->pairing_code, NULL);
        identity_save(a);
    } else if (!strcmp(type, "names")) {
        j_free(a->names);
        a->names = j_take(msg, "names");
    } else if (!strcmp(type, "labels")) {
        j_free(a->labels);
        a->labels = j_take(msg, "labels");
    }
    pthread_mutex_unlock(&a->mu);
    j_free(msg);
}

static void set_connection(Agent *a, const char *connection, const char *error)
{
    pthread_mutex_lock(&a->mu);
    a->connection = connection;
    set_str(&a->last_error, error);
    pthread_mutex_unlock(&a->mu);
}

/* One connected session: hello, the printer list, then messages until the link or the agent ends. */
static void session(Agent *a, Conn *c, char *err, size_t errn)
{
    send_hello(a, c);
    send_printers(a, c, 1);
    long long checked = now_ms();
    while (!stopped(a)) {
        int r = io_wait(c, 200);
        if (r < 0) {
            snprintf(err, errn, "connection to the server lost");
            return;
        }
        if (r > 0) {
            char *text = NULL;
            int k = ws_recv(c, &text);
            if (k <= 0) {
                snprintf(err, errn, k == 0 ? "server closed the connection" : "connection to the server lost");
                return;
            }
            on_message(a, c, text);
            free(text);
        }
        if (now_ms() - checked >= PRINTERS_EVERY_MS) {
            checked = now_ms();
            if (send_printers(a, c, 0)) {
                snprintf(err, errn, "connection to the server lost");
                return;
            }
        }
    }
    if (stopped(a)) ws_send(c, 8, "\x03\xe8", 2);
    snprintf(err, errn, "stopped");
}

static void *run(void *arg)
{
    Agent *a = arg;
    sigset_t pipe;
    sigemptyset(&pipe);
    sigaddset(&pipe, SIGPIPE);
    pthread_sigmask(SIG_BLOCK, &pipe, NULL);
    SSL_CTX *ctx = SSL_CTX_new(TLS_client_method());
    SSL_CTX_set_verify(ctx, SSL_VERIFY_NONE, NULL);
    char err[512];
    int first = 1;
    while (!stopped(a)) {
        /* After the first attempt, retries keep OFFLINE and the reason until one succeeds. */
        if (first) set_connection(a, "CONNECTING", NULL);
        first = 0;
        Conn c = { -1, NULL };
        if (conn_open(a, &c, ctx, err, sizeof err) == 0) {
            set_connection(a, "ONLINE", NULL);
            session(a, &c, err, sizeof err);
            conn_close(&c);
            free(a->printers_sent);
            a->printers_sent = NULL;
            pthread_mutex_lock(&a->mu);
            set_str(&a->pairing_code, NULL);
            pthread_mutex_unlock(&a->mu);
        }
        if (stopped(a)) break;
        set_connection(a, "OFFLINE", err);
        nap(a, RETRY_MS);
    }
    set_connection(a, "OFFLINE", NULL);
    SSL_CTX_free(ctx);
    return NULL;
}

static void agent_stop(Agent *a)
{
    __atomic_store_n(&a->stopping, 1, __ATOMIC_SEQ_CST);
    pthread_mutex_lock(&a->mu);
    int join = !a->joined;
    a->joined = 1;
    pthread_mutex_unlock(&a->mu);
    if (join) pthread_join(a->thread, NULL);
}

static void agent_destroy(void *obj)
{
    Agent *a = obj;
    agent_stop(a);
    usb_free(a->printer);
    for (int i = 0; i < a->n_events; i++) {
        Event *e = &a->events[i];
        free(e->job_no); free(e->template); free(e->target); free(e->locale); free(e->status); free(e->error_code);
    }
    j_free(a->names);
    j_free(a->labels);
    free(a->host); free(a->port); free(a->path); free(a->data_dir); free(a->version); free(a->public_key);
    free(a->device_json); free(a->device_id); free(a->ssn); free(a->pairing_code); free(a->last_error);
    free(a->printers_sent);
    pthread_mutex_destroy(&a->mu);
    free(a);
}

/* Splits wss://host[:port][/path] (ws:// too); 0 on success. */
static int parse_url(const char *url, Agent *a)
{
    const char *p;
    if (!strncmp(url, "wss://", 6)) { a->tls = 1; p = url + 6; }
    else if (!strncmp(url, "ws://", 5)) { a->tls = 0; p = url + 5; }
    else return -1;
    const char *host = p, *host_end;
    if (*p == '[') {
        host = ++p;
        if (!(host_end = strchr(p, ']'))) return -1;
        p = host_end + 1;
    } else {
        p += strcspn(p, ":/?#");
        host_end = p;
    }
    if (host_end == host) return -1;
    a->host = strndup(host, host_end - host);
    if (*p == ':') {
        const char *port = ++p;
        p += strspn(p, "0123456789");
        if (p == port || p - port > 5 || atoi(port) < 1 || atoi(port) > 65535) return -1;
        a->port = strndup(port, p - port);
    } else {
        a->port = strdup(a->tls ? "443" : "80");
    }
    if (*p && *p != '/') return -1;
    a->path = strdup(*p ? p : "/");
    return 0;
}

static int mkdirs(const char *dir)
{
    char *d = strdup(dir);
    for (char *p = d + 1; *p; p++)
        if (*p == '/') { *p = 0; mkdir(d, 0700); *p = '/'; }
    int rc = mkdir(d, 0700) == 0 || errno == EEXIST ? 0 : -1;
    free(d);
    return rc;
}

/* MpsDeviceInfo as a JSON object: manufacturer, model, hardware, androidSdk, serial, androidId,
 * osVersion, chipset, mac (each optional). */
static char *device_json(Reader *r)
{
    static const char *names[] = { "manufacturer", "model", "hardware", "androidSdk", "serial", "androidId",
                                   "osVersion", "chipset", "mac" };
    Writer w = {0};
    js_raw(&w, "{");
    for (int i = 0; i < 9; i++) {
        if (i) js_raw(&w, ",");
        js_str(&w, names[i]);
        js_raw(&w, ":");
        if (i == 3) {
            char num[16] = "null";
            if (r_u8(r)) snprintf(num, sizeof num, "%u", r_u32(r));
            js_raw(&w, num);
        } else {
            char *s = r_opt_str(r);
            js_str(&w, s);
            free(s);
        }
    }
    js_raw(&w, "}");
    return js_done(&w);
}

EXPORT uint64_t uniffi_mps_agent_fn_constructor_mpsagent_start(RustBuffer config, uint64_t printer, RustCallStatus *st)
{
    Agent *a = calloc(1, sizeof *a);
    pthread_mutex_init(&a->mu, NULL);
    a->printer = printer;
    a->joined = 1;
    Reader r = r_of(config);
    char *url = r_str(&r);
    a->data_dir = r_str(&r);
    a->version = r_str(&r);
    a->cut = r_cut(&r);
    int insecure = r_bool(&r);
    a->device_json = device_json(&r);
    rb_free(config);
    char msg[600];
    int tag = 1;
    if (r.err || a->cut.tag < 1 || a->cut.tag > 4) {
        snprintf(msg, sizeof msg, "config could not be read");
    } else if (parse_url(url, a)) {
        snprintf(msg, sizeof msg, "serverUrl must be wss://host[:port]/path: %s", url);
    } else if (!a->tls && !insecure) {
        snprintf(msg, sizeof msg, "ws:// is refused while allowInsecureWs is false: %s", url);
    } else if (!*a->data_dir || mkdirs(a->data_dir)) {
        snprintf(msg, sizeof msg, "cannot create dataDir %s: %s", a->data_dir, strerror(errno));
    } else if (!(a->public_key = device_public_key_text(a->data_dir))) {
        tag = 2;
        snprintf(msg, sizeof msg, "cannot make the device key in %s", a->data_dir);
    } else {
        identity_load(a);
        a->connection = "STARTING";
        a->joined = 0;
        if (pthread_create(&a->thread, NULL, run, a) == 0) {
            free(url);
            return handle_new(H_AGENT, a, agent_destroy);
        }
        a->joined = 1;
        tag = 2;
        snprintf(msg, sizeof msg, "cannot start the agent thread");
    }
    free(url);
    status_error(st, tag, msg);
    agent_destroy(a);
    return 0;
}

/* The stand-in does not share a local print's printer: refused plainly. */
EXPORT uint64_t uniffi_mps_agent_fn_constructor_mpsagent_start_shared(RustBuffer config, uint64_t local, RustCallStatus *st)
{
    rb_free(config);
    handle_free(local);
    status_error(st, 2, "start_shared is not supported by the engine stand-in; use start");
    return 0;
}

EXPORT uint64_t uniffi_mps_agent_fn_clone_mpsagent(uint64_t handle, RustCallStatus *st) { return handle_clone(handle); }

EXPORT void uniffi_mps_agent_fn_free_mpsagent(uint64_t handle, RustCallStatus *st) { handle_free(handle); }

EXPORT RustBuffer uniffi_mps_agent_fn_method_mpsagent_status(uint64_t ptr, RustCallStatus *st)
{
    Agent *a = handle_get(ptr, H_AGENT);
    if (!a) { status_panic(st, "unknown MpsAgent handle"); return rb_empty(); }
    Writer w = {0};
    pthread_mutex_lock(&a->mu);
    w_str(&w, a->connection);
    w_opt_str(&w, a->device_id);
    w_opt_str(&w, a->pairing_code);
    w_u8(&w, a->pairing_code && a->pairing_expires ? 1 : 0);
    if (a->pairing_code && a->pairing_expires) w_u64(&w, (uint64_t)a->pairing_expires);
    w_opt_str(&w, a->device_state);
    w_opt_str(&w, a->ssn);
    char *grouped = NULL;
    if (a->ssn) {
        size_t n = strlen(a->ssn);
        grouped = calloc(1, n + n / 4 + 1);
        for (size_t i = 0, k = 0; i < n; i++) {
            if (i && i % 4 == 0) grouped[k++] = ' ';
            grouped[k++] = a->ssn[i];
        }
    }
    w_opt_str(&w, grouped);
    free(grouped);
    w_str(&w, a->public_key);
    w_opt_str(&w, a->last_error);
    w_u64(&w, a->printed);
    w_u64(&w, a->failed);
    w_u32(&w, a->n_events);
    for (int i = 0; i < a->n_events; i++) {
        Event *e = &a->events[i];
        w_u64(&w, e->seq);
        w_str(&w, e->job_no);
        w_str(&w, e->template);
        w_str(&w, e->target);
        w_str(&w, e->locale);
        w_str(&w, e->status);
        w_opt_str(&w, e->error_code);
    }
    int n = 0;
    for (int i = 0; a->names && a->names->type == J_OBJ && i < a->names->n; i++) n += a->names->items[i]->type == J_STR;
    w_u32(&w, n);
    for (int i = 0; n && i < a->names->n; i++)
        if (a->names->items[i]->type == J_STR) { w_str(&w, a->names->keys[i]); w_str(&w, a->names->items[i]->str); }
    n = 0;
    for (int i = 0; a->labels && a->labels->type == J_OBJ && i < a->labels->n; i++) n += a->labels->items[i]->type == J_OBJ;
    w_u32(&w, n);
    for (int i = 0; n && i < a->labels->n; i++) {
        Json *l = a->labels->items[i];
        if (l->type != J_OBJ) continue;
        Json *wd = j_get(l, "widthMm"), *ht = j_get(l, "heightMm"), *gap = j_get(l, "gapMm"), *flip = j_get(l, "flip");
        Label label = { wd ? (uint8_t)wd->num : 0, ht ? (uint8_t)ht->num : 0, gap ? (uint8_t)gap->num : 0,
                        (char *)(j_text(l, "lang") ? j_text(l, "lang") : ""), flip && flip->num != 0 };
        w_str(&w, a->labels->keys[i]);
        w_label(&w, &label);
    }
    pthread_mutex_unlock(&a->mu);
    handle_free(ptr);
    return w_finish(&w);
}

EXPORT void uniffi_mps_agent_fn_method_mpsagent_stop(uint64_t ptr, RustCallStatus *st)
{
    Agent *a = handle_get(ptr, H_AGENT);
    if (!a) { status_panic(st, "unknown MpsAgent handle"); return; }
    agent_stop(a);
    handle_free(ptr);
}
