/*
 * Engine stand-in (replaces the native engine mps_agent): MpsVirtualPrinter. Listens on a TCP
 * port; each connection is one job (its bytes until the sender closes), passed unchanged to the
 * app's printer with target "local" by the listening thread.
 */
#include "mps.h"
#include <errno.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define EXPORT __attribute__((visibility("default")))

typedef struct {
    pthread_mutex_t mu;
    pthread_t thread;
    int fd, listening;
    uint16_t port;
    char *encoding, *last_enc, *last_err;
    uint64_t printer, jobs, failed;
} Vp;

/* What the bytes show: UTF-8 when they are valid UTF-8 (or plain ASCII); else cp1258 when a high
 * byte stands alone; else gbk when every pair lies in the GB2312 area (A1-F7, A1-FE); else big5. */
static const char *guess_encoding(const uint8_t *p, size_t n)
{
    int utf8 = 1, lone = 0, gb = 1;
    for (size_t i = 0; i < n && utf8; i++) {
        if (p[i] < 0x80) continue;
        int k = p[i] >= 0xf0 && p[i] < 0xf5 ? 3 : p[i] >= 0xe0 ? 2 : p[i] >= 0xc2 && p[i] < 0xe0 ? 1 : -1;
        if (k < 0 || i + k >= n) { utf8 = 0; break; }
        for (int j = 1; j <= k; j++)
            if ((p[i + j] & 0xc0) != 0x80) utf8 = 0;
        i += k;
    }
    if (utf8) return "utf8";
    for (size_t i = 0; i < n; i++) {
        if (p[i] < 0x80) continue;
        if (p[i] < 0x81 || p[i] == 0xff || i + 1 >= n || p[i + 1] < 0x40 || p[i + 1] == 0x7f || p[i + 1] == 0xff) {
            lone = 1;
            break;
        }
        if (p[i] < 0xa1 || p[i] > 0xf7 || p[i + 1] < 0xa1) gb = 0;
        i++;
    }
    return lone ? "cp1258" : gb ? "gbk" : "big5";
}

static void vp_job(Vp *vp, int c)
{
    Writer w = {0};
    uint8_t buf[16384];
    ssize_t n;
    struct timeval tv = { 30, 0 };
    setsockopt(c, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    while ((n = read(c, buf, sizeof buf)) > 0) w_raw(&w, buf, n);
    close(c);
    if (!w.len) return;
    char *msg = NULL, err[512];
    int tag = usb_write_job(vp->printer, "local", NULL, w.data, w.len, &msg);
    snprintf(err, sizeof err, "%s: %s", printer_error_code(tag), msg ? msg : "");
    pthread_mutex_lock(&vp->mu);
    vp->jobs++;
    if (!strcmp(vp->encoding, "auto")) {
        free(vp->last_enc);
        vp->last_enc = strdup(guess_encoding(w.data, w.len));
    }
    if (tag) {
        vp->failed++;
        free(vp->last_err);
        vp->last_err = strdup(err);
    }
    pthread_mutex_unlock(&vp->mu);
    free(msg);
    free(w.data);
}

static void *vp_loop(void *arg)
{
    Vp *vp = arg;
    int c;
    while ((c = accept(vp->fd, NULL, NULL)) >= 0 || __atomic_load_n(&vp->listening, __ATOMIC_SEQ_CST)) {
        if (c >= 0) vp_job(vp, c);
        else usleep(10000);
    }
    close(vp->fd);
    return NULL;
}

static void vp_stop(Vp *vp)
{
    pthread_mutex_lock(&vp->mu);
    if (vp->listening) {
        __atomic_store_n(&vp->listening, 0, __ATOMIC_SEQ_CST);
        shutdown(vp->fd, SHUT_RDWR);
    }
    pthread_mutex_unlock(&vp->mu);
}

static void vp_destroy(void *obj)
{
    Vp *vp = obj;
    vp_stop(vp);
    pthread_join(vp->thread, NULL);
    usb_free(vp->printer);
    free(vp->encoding), free(vp->last_enc), free(vp->last_err);
    free(vp);
}

EXPORT uint64_t uniffi_mps_agent_fn_constructor_mpsvirtualprinter_start(RustBuffer config, uint64_t printer,
                                                                        RustCallStatus *st)
{
    Reader r = r_of(config);
    uint16_t port = r_u16(&r);
    r_u8(&r); /* paperMm: the bytes pass unchanged */
    char *encoding = r_str(&r);
    free(r_str(&r)), free(r_str(&r)); /* dataDir, serverUrl: unused here */
    rb_free(config);
    int fd = socket(AF_INET, SOCK_STREAM, 0), one = 1;
    struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(port), .sin_addr.s_addr = htonl(INADDR_ANY) };
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (fd < 0 || bind(fd, (struct sockaddr *)&a, sizeof a) || listen(fd, 8)) {
        char msg[128];
        snprintf(msg, sizeof msg, "cannot listen on port %u: %s", port, strerror(errno));
        status_error(st, 2, msg);
        if (fd >= 0) close(fd);
        free(encoding);
        usb_free(printer);
        return 0;
    }
    Vp *vp = calloc(1, sizeof *vp);
    pthread_mutex_init(&vp->mu, NULL);
    vp->fd = fd, vp->listening = 1, vp->port = port, vp->printer = printer, vp->encoding = encoding;
    if (strcmp(encoding, "auto")) vp->last_enc = strdup(encoding);
    pthread_create(&vp->thread, NULL, vp_loop, vp);
    return handle_new(H_VP, vp, vp_destroy);
}

EXPORT uint64_t uniffi_mps_agent_fn_clone_mpsvirtualprinter(uint64_t h, RustCallStatus *st) { return handle_clone(h); }
EXPORT void uniffi_mps_agent_fn_free_mpsvirtualprinter(uint64_t h, RustCallStatus *st) { handle_free(h); }

EXPORT RustBuffer uniffi_mps_agent_fn_method_mpsvirtualprinter_status(uint64_t h, RustCallStatus *st)
{
    Vp *vp = handle_get(h, H_VP);
    Writer w = {0};
    if (vp) {
        pthread_mutex_lock(&vp->mu);
        w_bool(&w, vp->listening);
        w_u16(&w, vp->port);
        w_bool(&w, 1);
        w_u64(&w, vp->jobs);
        w_u64(&w, vp->failed);
        w_opt_str(&w, vp->last_enc);
        w_opt_str(&w, vp->last_err);
        pthread_mutex_unlock(&vp->mu);
    } else
        status_panic(st, "unknown virtual printer");
    handle_free(h);
    return w_finish(&w);
}

EXPORT void uniffi_mps_agent_fn_method_mpsvirtualprinter_stop(uint64_t h, RustCallStatus *st)
{
    Vp *vp = handle_get(h, H_VP);
    if (vp) vp_stop(vp);
    handle_free(h);
}
