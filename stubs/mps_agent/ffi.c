/*
 * Engine stand-in (replaces the native engine mps_agent): the FFI plumbing. RustBuffer memory,
 * the buffer writer and reader, call status, the handle table, the app's UsbPrinter vtable and the
 * engine-side UsbPrinter exports, cut commands and the rust_future families (nothing here is
 * async). The wire layout is described once, in mps.h.
 */
#include "mps.h"
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define EXPORT __attribute__((visibility("default")))

/* ---- RustBuffer ---- */

static RustBuffer rb_alloc(size_t n)
{
    RustBuffer b = { n, 0, malloc(n ? n : 1) };
    return b;
}

RustBuffer rb_empty(void) { return rb_alloc(0); }

void rb_free(RustBuffer b) { free(b.data); }

RustBuffer rb_from_string(const char *s)
{
    size_t n = s ? strlen(s) : 0;
    RustBuffer b = rb_alloc(n);
    if (n) memcpy(b.data, s, n);
    b.len = n;
    return b;
}

char *rb_string(RustBuffer b)
{
    char *s = malloc(b.len + 1);
    if (b.len) memcpy(s, b.data, b.len);
    s[b.len] = 0;
    return s;
}

EXPORT RustBuffer ffi_mps_agent_rustbuffer_alloc(uint64_t size, RustCallStatus *st)
{
    RustBuffer b = rb_alloc(size);
    b.len = size;
    return b;
}

EXPORT RustBuffer ffi_mps_agent_rustbuffer_from_bytes(ForeignBytes fb, RustCallStatus *st)
{
    size_t n = fb.len > 0 ? (size_t)fb.len : 0;
    RustBuffer b = rb_alloc(n);
    if (n) memcpy(b.data, fb.data, n);
    b.len = n;
    return b;
}

EXPORT void ffi_mps_agent_rustbuffer_free(RustBuffer b, RustCallStatus *st) { rb_free(b); }

EXPORT RustBuffer ffi_mps_agent_rustbuffer_reserve(RustBuffer b, uint64_t add, RustCallStatus *st)
{
    if (b.capacity < b.len + add) {
        b.capacity = b.len + add;
        b.data = realloc(b.data, b.capacity ? b.capacity : 1);
    }
    return b;
}

/* ---- Writer ---- */

void w_raw(Writer *w, const void *p, size_t n)
{
    if (w->len + n > w->cap) {
        w->cap = (w->len + n) * 2 + 64;
        w->data = realloc(w->data, w->cap);
    }
    if (n) memcpy(w->data + w->len, p, n);
    w->len += n;
}
void w_u8(Writer *w, uint8_t v) { w_raw(w, &v, 1); }
void w_u16(Writer *w, uint16_t v) { w_u8(w, v >> 8); w_u8(w, v); }
void w_u32(Writer *w, uint32_t v) { w_u16(w, v >> 16); w_u16(w, v); }
void w_u64(Writer *w, uint64_t v) { w_u32(w, v >> 32); w_u32(w, v); }
void w_bool(Writer *w, int v) { w_u8(w, v ? 1 : 0); }
void w_bytes(Writer *w, const uint8_t *p, size_t n) { w_u32(w, n); w_raw(w, p, n); }
void w_str(Writer *w, const char *s) { w_bytes(w, (const uint8_t *)s, s ? strlen(s) : 0); }
void w_opt_str(Writer *w, const char *s)
{
    w_bool(w, s != NULL);
    if (s) w_str(w, s);
}

RustBuffer w_finish(Writer *w)
{
    RustBuffer b = { w->cap, w->len, w->data ? w->data : malloc(1) };
    if (!w->data) b.capacity = 1;
    w->data = NULL;
    w->len = w->cap = 0;
    return b;
}

/* ---- Reader ---- */

Reader r_of(RustBuffer b) { Reader r = { b.data, b.len, 0, 0 }; return r; }

static const uint8_t *r_take(Reader *r, size_t n)
{
    if (r->err || n > r->len - r->pos) { r->err = 1; return NULL; }
    r->pos += n;
    return r->p + r->pos - n;
}
uint8_t r_u8(Reader *r) { const uint8_t *p = r_take(r, 1); return p ? p[0] : 0; }
uint16_t r_u16(Reader *r) { uint16_t v = r_u8(r); return v << 8 | r_u8(r); }
uint32_t r_u32(Reader *r) { uint32_t v = r_u16(r); return v << 16 | r_u16(r); }
uint64_t r_u64(Reader *r) { uint64_t v = r_u32(r); return v << 32 | r_u32(r); }
int r_bool(Reader *r) { return r_u8(r) != 0; }

uint8_t *r_bytes(Reader *r, size_t *n)
{
    int32_t len = (int32_t)r_u32(r);
    const uint8_t *p = len >= 0 ? r_take(r, len) : (r->err = 1, NULL);
    *n = p ? (size_t)len : 0;
    uint8_t *out = malloc(*n + 1);
    if (*n) memcpy(out, p, *n);
    out[*n] = 0;
    return out;
}
char *r_str(Reader *r) { size_t n; return (char *)r_bytes(r, &n); }
char *r_opt_str(Reader *r) { return r_u8(r) ? r_str(r) : NULL; }

/* ---- Call status ---- */

void status_error(RustCallStatus *st, int32_t tag, const char *msg)
{
    Writer w = {0};
    w_u32(&w, tag);
    w_str(&w, msg);
    st->code = 1;
    st->error_buf = w_finish(&w);
}

void status_panic(RustCallStatus *st, const char *msg)
{
    st->code = 2;
    st->error_buf = rb_from_string(msg);
}

/* ---- Handles: even ids from 2 up, each object with a reference count ---- */

typedef struct Slot {
    uint64_t id;
    int kind;
    long refs;
    void *obj;
    void (*destroy)(void *);
    struct Slot *next;
} Slot;
static Slot *slots;
static uint64_t next_id = 2;
static pthread_mutex_t hmu = PTHREAD_MUTEX_INITIALIZER;

static Slot *find(uint64_t h)
{
    for (Slot *s = slots; s; s = s->next)
        if (s->id == h) return s;
    return NULL;
}

uint64_t handle_new(int kind, void *obj, void (*destroy)(void *))
{
    Slot *s = calloc(1, sizeof *s);
    pthread_mutex_lock(&hmu);
    *s = (Slot){ next_id, kind, 1, obj, destroy, slots };
    next_id += 2;
    slots = s;
    pthread_mutex_unlock(&hmu);
    return s->id;
}

void *handle_get(uint64_t h, int kind)
{
    pthread_mutex_lock(&hmu);
    Slot *s = find(h);
    void *obj = s && s->kind == kind ? s->obj : NULL;
    pthread_mutex_unlock(&hmu);
    return obj;
}

uint64_t handle_clone(uint64_t h)
{
    pthread_mutex_lock(&hmu);
    Slot *s = find(h);
    if (s) s->refs++;
    pthread_mutex_unlock(&hmu);
    return s ? h : 0;
}

void handle_free(uint64_t h)
{
    Slot *dead = NULL;
    pthread_mutex_lock(&hmu);
    for (Slot **p = &slots; *p; p = &(*p)->next)
        if ((*p)->id == h) {
            if (--(*p)->refs == 0) { dead = *p; *p = dead->next; }
            break;
        }
    pthread_mutex_unlock(&hmu);
    if (dead) {
        if (dead->destroy) dead->destroy(dead->obj);
        free(dead);
    }
}

/* ---- The app's UsbPrinter ---- */

static UsbPrinterVTable vt;

EXPORT void uniffi_mps_agent_fn_init_callback_vtable_usbprinter(const UsbPrinterVTable *v) { vt = *v; }

uint64_t usb_clone(uint64_t printer) { return vt.clone ? vt.clone(printer) : printer; }

void usb_free(uint64_t printer)
{
    if (vt.free) vt.free(printer);
}

/* Reads a failed status into a tag (-1 for a panic) and a message; frees its buffer. */
static int status_take(RustCallStatus *st, char **msg)
{
    char *m = NULL;
    int tag = -1;
    if (st->code == 1) {
        Reader r = r_of(st->error_buf);
        tag = (int32_t)r_u32(&r);
        m = r_str(&r);
    } else {
        m = rb_string(st->error_buf);
    }
    rb_free(st->error_buf);
    if (msg) *msg = m; else free(m);
    return tag;
}

int usb_write_job(uint64_t printer, const char *target, const char *printer_key,
                  const uint8_t *data, size_t n, char **msg)
{
    if (msg) *msg = NULL;
    if (!vt.write_job) {
        if (msg) *msg = strdup("no printer callback registered");
        return -1;
    }
    Writer p = {0}, d = {0};
    w_opt_str(&p, printer_key);
    w_bytes(&d, data, n);
    RustCallStatus st = {0};
    uint8_t out[8];
    /* The app's callback lifts, and so frees, the three buffers. */
    vt.write_job(printer, rb_from_string(target), w_finish(&p), w_finish(&d), out, &st);
    return st.code == 0 ? 0 : status_take(&st, msg);
}

RustBuffer usb_list_printers(uint64_t printer)
{
    RustBuffer out = {0};
    RustCallStatus st = {0};
    if (vt.list_printers) vt.list_printers(printer, &out, &st);
    if (st.code != 0 || !vt.list_printers || !out.data) {
        if (st.code != 0) status_take(&st, NULL);
        Writer w = {0};
        w_u32(&w, 0);
        return w_finish(&w);
    }
    return out;
}

const char *printer_error_code(int tag)
{
    static const char *codes[] = { "USB_PERMISSION_DENIED", "USB_DEVICE_DISCONNECTED", "USB_WRITE_FAILED",
                                   "PRINTER_PAPER_OUT", "PRINTER_COVER_OPEN", "TARGET_NOT_FOUND" };
    return tag >= 1 && tag <= 6 ? codes[tag - 1] : "INTERNAL";
}

/* Engine-side UsbPrinter handles are the app's own: each call forwards to its vtable. */
EXPORT uint64_t uniffi_mps_agent_fn_clone_usbprinter(uint64_t h, RustCallStatus *st) { return usb_clone(h); }
EXPORT void uniffi_mps_agent_fn_free_usbprinter(uint64_t h, RustCallStatus *st) { usb_free(h); }

EXPORT void uniffi_mps_agent_fn_method_usbprinter_write_job(uint64_t h, RustBuffer target, RustBuffer printer,
                                                           RustBuffer data, RustCallStatus *st)
{
    uint8_t out[8];
    if (vt.write_job) vt.write_job(h, target, printer, data, out, st);
    else status_panic(st, "no printer callback registered");
    usb_free(h);
}

EXPORT RustBuffer uniffi_mps_agent_fn_method_usbprinter_list_printers(uint64_t h, RustCallStatus *st)
{
    RustBuffer out = usb_list_printers(h);
    usb_free(h);
    return out;
}

/* ---- Cut commands (ESC/POS GS V) ---- */

CutMode r_cut(Reader *r)
{
    CutMode c = { (int32_t)r_u32(r), 0 };
    if (c.tag == 3 || c.tag == 4) c.dots = r_u8(r);
    return c;
}

void w_cut(Writer *w, CutMode c)
{
    uint8_t cmd[4] = { 0x1d, 0x56, 0, c.dots };
    switch (c.tag) {
    case 2: cmd[2] = 1; break;
    case 3: cmd[2] = 65; break;
    case 4: cmd[2] = 66; break;
    }
    w_raw(w, cmd, c.tag == 3 || c.tag == 4 ? 4 : 3);
}

/* ---- MpsLabel ---- */

Label r_label(Reader *r)
{
    Label l;
    l.width_mm = r_u8(r);
    l.height_mm = r_u8(r);
    l.gap_mm = r_u8(r);
    l.lang = r_str(r);
    l.flip = r_bool(r);
    return l;
}

void w_label(Writer *w, const Label *l)
{
    w_u8(w, l->width_mm);
    w_u8(w, l->height_mm);
    w_u8(w, l->gap_mm);
    w_str(w, l->lang);
    w_bool(w, l->flip);
}

/* ---- rust_future: nothing is async, so these only complete at once with status ok ---- */

#define FUTURE(name, type)                                                                          \
    EXPORT void ffi_mps_agent_rust_future_poll_##name(uint64_t h, void (*cb)(uint64_t, int8_t), uint64_t data) {} \
    EXPORT void ffi_mps_agent_rust_future_cancel_##name(uint64_t h) {}                               \
    EXPORT void ffi_mps_agent_rust_future_free_##name(uint64_t h) {}                                 \
    EXPORT type ffi_mps_agent_rust_future_complete_##name(uint64_t h, RustCallStatus *st) { type v; memset(&v, 0, sizeof v); return v; }

FUTURE(u8, uint32_t)
FUTURE(i8, int8_t)
FUTURE(u16, uint32_t)
FUTURE(i16, int16_t)
FUTURE(u32, uint32_t)
FUTURE(i32, int32_t)
FUTURE(u64, uint64_t)
FUTURE(i64, int64_t)
FUTURE(f32, float)
FUTURE(f64, double)
FUTURE(rust_buffer, RustBuffer)

EXPORT void ffi_mps_agent_rust_future_poll_void(uint64_t h, void (*cb)(uint64_t, int8_t), uint64_t data) {}
EXPORT void ffi_mps_agent_rust_future_cancel_void(uint64_t h) {}
EXPORT void ffi_mps_agent_rust_future_free_void(uint64_t h) {}
EXPORT void ffi_mps_agent_rust_future_complete_void(uint64_t h, RustCallStatus *st) {}
