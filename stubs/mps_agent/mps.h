/*
 * Engine stand-in for mps_agent, the app's native engine, which is not part of this project.
 * This small C library exports every function that com.fenrilia.mps.core.UniffiLib binds through
 * JNA and does the work the app needs from it, plainly. The README names it; it is no defect.
 *
 * Wire layout, shared with the Kotlin converters in com.fenrilia.mps.core (FfiConverter*):
 *  - RustBuffer {u64 capacity; u64 len; u8 *data} passes by value; ForeignBytes {i32 len; u8 *data}.
 *    Buffers this library returns are malloc'd and freed by ffi_mps_agent_rustbuffer_free.
 *    A buffer passed as an argument becomes the callee's: the engine frees the buffers the app
 *    passes in, and the app's lift frees those the engine passes to its callbacks. Returned
 *    buffers always have non-NULL data, even when empty.
 *  - RustCallStatus {i8 code; RustBuffer error_buf}: 0 ok; 1 error, error_buf holds the declared
 *    error serialized (i32 tag, then its fields); 2 panic, error_buf holds a UTF-8 message as raw
 *    bytes.
 *  - Integers are big-endian: u8/i8 1 byte, u16 2, u32/i32 4, u64/i64 8; bool is one byte 0 or 1.
 *  - Inside a buffer a string is an i32 byte length then UTF-8. A String argument or result on its
 *    own is a buffer holding the raw UTF-8 alone. Bytes (ByteArray) are an i32 length then the
 *    bytes, on their own too. A top-level u8/u32/bool crosses as a plain C integer (bool as i8).
 *  - Optional: i8 0 for none, or 1 then the value. Sequence: i32 count then the items. Map: i32
 *    count then key, value pairs. Enum, sealed class and error: i32 tag counting from 1 in the
 *    order the Kotlin converter reads them, then that variant's fields. Record: fields in order.
 *  - Objects (MpsAgent, MpsLocalPrint, MpsVirtualPrinter, UsbPrinter) cross as u64 handles, never
 *    0; clone gives another handle to the same object, free drops one, the last free destroys it.
 *    The app calls a method with a fresh clone of its handle (callWithHandle), which the method
 *    owns: it drops it (handle_free, usb_free for a UsbPrinter) before returning. A constructor
 *    owns the printer handle it is given and frees it when its object is destroyed.
 *  - The app's UsbPrinter is a handle into the app's own handle map, called back through the vtable
 *    that uniffi_mps_agent_fn_init_callback_vtable_usbprinter registers, passed by pointer (order:
 *    free, clone, write_job, list_printers). write_job(handle, target: raw string, printer:
 *    optional string, data: bytes, out unused, status) fails with code 1 and a PrinterError (tags:
 *    1 PermissionDenied, 2 Disconnected, 3 WriteFailed, 4 PaperOut, 5 CoverOpen, 6 TargetNotFound,
 *    each one string). list_printers(handle, RustBuffer *out, status) writes a sequence of
 *    MpsLocalPrinter. An engine object that keeps a printer handle frees it through the vtable.
 */
#ifndef MPS_H
#define MPS_H

#include <stddef.h>
#include <stdint.h>

typedef struct { uint64_t capacity; uint64_t len; uint8_t *data; } RustBuffer;
typedef struct { int32_t len; const uint8_t *data; } ForeignBytes;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;

typedef void (*UsbFreeFn)(uint64_t handle);
typedef uint64_t (*UsbCloneFn)(uint64_t handle);
typedef void (*UsbWriteJobFn)(uint64_t handle, RustBuffer target, RustBuffer printer, RustBuffer data,
                              void *out, RustCallStatus *status);
typedef void (*UsbListPrintersFn)(uint64_t handle, RustBuffer *out, RustCallStatus *status);
typedef struct {
    UsbFreeFn free;
    UsbCloneFn clone;
    UsbWriteJobFn write_job;
    UsbListPrintersFn list_printers;
} UsbPrinterVTable;

/* Growable buffer writer; w_finish hands its bytes over as a RustBuffer. */
typedef struct { uint8_t *data; size_t len, cap; } Writer;
void w_raw(Writer *w, const void *p, size_t n);
void w_u8(Writer *w, uint8_t v);
void w_u16(Writer *w, uint16_t v);
void w_u32(Writer *w, uint32_t v);
void w_u64(Writer *w, uint64_t v);
void w_bool(Writer *w, int v);
void w_str(Writer *w, const char *s);                    /* i32 length + UTF-8 */
void w_bytes(Writer *w, const uint8_t *p, size_t n);     /* i32 length + bytes */
void w_opt_str(Writer *w, const char *s);                /* NULL writes none */
RustBuffer w_finish(Writer *w);

/* Bounds-checked reader: past the end it sets err and returns zeros / NULL. */
typedef struct { const uint8_t *p; size_t len, pos; int err; } Reader;
Reader r_of(RustBuffer b);
uint8_t r_u8(Reader *r);
uint16_t r_u16(Reader *r);
uint32_t r_u32(Reader *r);
uint64_t r_u64(Reader *r);
int r_bool(Reader *r);
char *r_str(Reader *r);                         /* malloc'd, NUL-terminated */
uint8_t *r_bytes(Reader *r, size_t *n);         /* malloc'd */
char *r_opt_str(Reader *r);                     /* NULL for none */

char *rb_string(RustBuffer b);                  /* a raw top-level string, malloc'd */
RustBuffer rb_from_string(const char *s);       /* raw UTF-8, no length */
RustBuffer rb_empty(void);
void rb_free(RustBuffer b);

void status_error(RustCallStatus *st, int32_t tag, const char *msg);  /* code 1: tag + string */
void status_panic(RustCallStatus *st, const char *msg);               /* code 2 */

/* Handles: a table of reference-counted objects, safe across threads. Engine handles are even
 * (the app's own UsbPrinter handles are odd). A method does: obj = handle_get(ptr, KIND); ...;
 * handle_free(ptr). */
enum { H_AGENT = 1, H_LOCAL = 2, H_VP = 3, H_USB = 4 };
uint64_t handle_new(int kind, void *obj, void (*destroy)(void *obj));
void *handle_get(uint64_t h, int kind);         /* NULL when unknown or of another kind */
uint64_t handle_clone(uint64_t h);
void handle_free(uint64_t h);                   /* the last free calls destroy(obj) */

/* The app's printer, through the registered vtable. */
uint64_t usb_clone(uint64_t printer);
void usb_free(uint64_t printer);
/* 0 on success; else the PrinterError tag (or -1 for a panic), with *msg malloc'd (may be NULL). */
int usb_write_job(uint64_t printer, const char *target, const char *printer_key,
                  const uint8_t *data, size_t n, char **msg);
/* The sequence of MpsLocalPrinter as the app serialized it (an empty one on failure); free it. */
RustBuffer usb_list_printers(uint64_t printer);
/* Error code reported for a PrinterError tag, as PrinterBridge.errorCode names them. */
const char *printer_error_code(int tag);

/* Cut commands for a serialized CutMode (ESC/POS), appended to w. */
typedef struct { int32_t tag; uint8_t dots; } CutMode;   /* 1 Full, 2 Partial, 3 FeedFull, 4 FeedPartial */
CutMode r_cut(Reader *r);
void w_cut(Writer *w, CutMode c);

/* MpsLabel (widthMm, heightMm, gapMm: u8; lang: string; flip: bool). */
typedef struct { uint8_t width_mm, height_mm, gap_mm; char *lang; int flip; } Label;
Label r_label(Reader *r);                       /* lang malloc'd */
void w_label(Writer *w, const Label *l);

/* The device's public key (base64 of the DER SubjectPublicKeyInfo of an EC P-256 key kept in
 * data_dir/device_key.pem, made on first use), malloc'd; NULL on failure. */
char *device_public_key_text(const char *data_dir);

#endif
