/*
 * Engine stand-in (replaces the native engine mps_agent): MpsLocalPrint. Jobs submitted on the
 * device are checked, rendered (a bitmap as an ESC/POS raster image; a trace label as ESC/POS text,
 * or TSPL/ZPL when the job names a label) and printed by one worker thread through the app's
 * printer. Every state change is appended to a journal, dataDir/local_journal.txt, one line per
 * change (key, state, receivedAt, updatedAt, finishedAt, errorCode, errorMsg; tab-separated,
 * %XX-escaped), so a restart still knows the keys and outcomes; times are epoch seconds.
 */
#include "mps.h"
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>

#define EXPORT __attribute__((visibility("default")))

enum { SUB_INVALID = 1, SUB_NO_FONTS, SUB_STOPPED, SUB_JOURNAL };

typedef struct {
    char *key, *code, *msg;
    char state[12];
    int64_t received, updated, finished; /* finished 0: not yet */
} Rec;

typedef struct Job {
    char *key, *printer;
    uint8_t *data;
    size_t n;
    int copies, receipt;
    int64_t expires; /* 0: never */
    struct Job *next;
} Job;

typedef struct {
    pthread_mutex_t mu;
    pthread_cond_t cv;
    pthread_t thread;
    char *journal;
    CutMode cut;
    uint64_t printer;
    Rec *recs;
    size_t nrecs;
    Job *head, *tail;
    int stopped;
} Local;

static int64_t now_s(void) { return (int64_t)time(NULL); }

/* ---- Journal ---- */

static void put_field(FILE *f, const char *s)
{
    for (; s && *s; s++)
        if (*s == '\t' || *s == '\n' || *s == '\r' || *s == '%') fprintf(f, "%%%02X", (unsigned char)*s);
        else fputc(*s, f);
}

static void put_rec(FILE *f, const Rec *r)
{
    put_field(f, r->key);
    fprintf(f, "\t%s\t%lld\t%lld\t%lld\t", r->state, (long long)r->received, (long long)r->updated,
            (long long)r->finished);
    put_field(f, r->code);
    fputc('\t', f);
    put_field(f, r->msg);
    fputc('\n', f);
}

/* Appends one record's state; 0 on success. */
static int journal_add(Local *l, const Rec *r)
{
    FILE *f = fopen(l->journal, "a");
    if (!f) return -1;
    put_rec(f, r);
    return fclose(f);
}

/* Splits off the next tab-separated field of *p, unescaped in place; NULL when empty. */
static char *next_field(char **p)
{
    char *s = *p, *o = s, *t = strchr(s, '\t');
    if (t) *t = 0, *p = t + 1;
    else *p = s + strlen(s);
    for (char *i = s; *i; i++) {
        unsigned v;
        if (*i == '%' && sscanf(i + 1, "%2x", &v) == 1) *o++ = v, i += 2;
        else *o++ = *i;
    }
    *o = 0;
    return *s ? s : NULL;
}

static Rec *find_rec(Local *l, const char *key)
{
    for (size_t i = 0; i < l->nrecs; i++)
        if (!strcmp(l->recs[i].key, key)) return &l->recs[i];
    return NULL;
}

static void set_str(char **dst, const char *s)
{
    free(*dst);
    *dst = s ? strdup(s) : NULL;
}

static Rec *add_rec(Local *l, const char *key)
{
    l->recs = realloc(l->recs, (l->nrecs + 1) * sizeof *l->recs);
    Rec *r = &l->recs[l->nrecs++];
    memset(r, 0, sizeof *r);
    r->key = strdup(key);
    return r;
}

/* Loads the journal (the last line of a key wins), drops records older than the retention,
 * marks jobs a stop cut short as failed, and writes the journal back compacted; 0 on success. */
static int journal_load(Local *l, int64_t retention_days)
{
    FILE *f = fopen(l->journal, "r");
    char line[8192];
    while (f && fgets(line, sizeof line, f)) {
        line[strcspn(line, "\n")] = 0;
        char *p = line, *key = next_field(&p), *state = next_field(&p);
        char *rcv = next_field(&p), *upd = next_field(&p), *fin = next_field(&p);
        char *code = next_field(&p), *msg = next_field(&p);
        if (!key || !state || !rcv || !upd || !fin) continue;
        Rec *r = find_rec(l, key);
        if (!r) r = add_rec(l, key);
        snprintf(r->state, sizeof r->state, "%s", state);
        r->received = atoll(rcv), r->updated = atoll(upd), r->finished = atoll(fin);
        set_str(&r->code, code), set_str(&r->msg, msg);
    }
    if (f) fclose(f);
    size_t kept = 0;
    for (size_t i = 0; i < l->nrecs; i++) {
        Rec *r = &l->recs[i];
        if (retention_days >= 0 && r->updated < now_s() - retention_days * 86400) {
            free(r->key), free(r->code), free(r->msg);
            continue;
        }
        if (!strcmp(r->state, "QUEUED") || !strcmp(r->state, "PRINTING")) {
            strcpy(r->state, "FAILED");
            r->updated = r->finished = now_s();
            set_str(&r->code, "INTERRUPTED"), set_str(&r->msg, "not printed before the engine stopped");
        }
        l->recs[kept++] = *r;
    }
    l->nrecs = kept;
    char tmp[4200];
    snprintf(tmp, sizeof tmp, "%s.tmp", l->journal);
    f = fopen(tmp, "w");
    if (!f) return -1;
    for (size_t i = 0; i < l->nrecs; i++) put_rec(f, &l->recs[i]);
    return fclose(f) || rename(tmp, l->journal);
}

static void w_state(Writer *w, const Rec *r)
{
    w_str(w, r->state);
    w_opt_str(w, r->code);
    w_opt_str(w, r->msg);
    w_bool(w, r->finished != 0);
    if (r->finished) w_u64(w, r->finished);
}

/* Sets a record's state and journals it; call with l->mu held. */
static void set_state(Local *l, const char *key, const char *state, const char *code, const char *msg)
{
    Rec *r = find_rec(l, key);
    if (!r) return;
    snprintf(r->state, sizeof r->state, "%s", state);
    r->updated = now_s();
    if (strcmp(state, "QUEUED") && strcmp(state, "PRINTING")) r->finished = r->updated;
    set_str(&r->code, code), set_str(&r->msg, msg);
    journal_add(l, r);
}

/* ---- Rendering ---- */

static void w_fmt(Writer *w, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
static void w_fmt(Writer *w, const char *fmt, ...)
{
    char buf[1024];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    w_raw(w, buf, n < (int)sizeof buf ? (size_t)n : sizeof buf - 1);
}

/* Text safe inside a TSPL "..." or a ZPL ^FD field. */
static char *clean(const char *s, char bad)
{
    char *c = strdup(s ? s : "");
    for (char *p = c; *p; p++)
        if (*p == bad || *p == '\n' || *p == '\r') *p = bad == '^' ? ' ' : '\'';
    return c;
}

typedef struct { char *name, *value; } Field;
typedef struct {
    char *title, *alt, *code, *qty, *payload;
    Field *fields;
    int nfields, symbology, show; /* symbology 0: no machine code, 1 QR, 2 Code 128 */
} Trace;

static void trace_line(Writer *w, int lang, int *y, const char *text, int big)
{
    char *c = clean(text, lang == 1 ? '"' : '^');
    if (lang == 1) w_fmt(w, "TEXT 16,%d,\"%s\",0,1,1,\"%s\"\r\n", *y, big ? "3" : "2", c);
    else if (lang == 2) w_fmt(w, "^FO16,%d^A0N,%d,%d^FD%s^FS\n", *y, big ? 32 : 24, big ? 32 : 24, c);
    else {
        if (big) w_raw(w, "\x1b" "E\x01", 3);
        w_fmt(w, "%s\n", text);
        if (big) w_raw(w, "\x1b" "E\x00", 3);
    }
    *y += big ? 40 : 30;
    free(c);
}

/* lang: 0 ESC/POS, 1 TSPL, 2 ZPL. */
static void render_trace(Writer *w, const Trace *t, int lang, const Label *lb)
{
    int y = 16;
    if (lang == 1)
        w_fmt(w, "SIZE %u mm,%u mm\r\nGAP %u mm,0 mm\r\nDIRECTION %d\r\nCLS\r\n", lb->width_mm, lb->height_mm,
              lb->gap_mm, lb->flip ? 1 : 0);
    else if (lang == 2)
        w_fmt(w, "^XA\n^PW%d\n^LL%d\n^PO%c\n", lb->width_mm * 8, lb->height_mm * 8, lb->flip ? 'I' : 'N');
    else
        w_raw(w, "\x1b@", 2);
    trace_line(w, lang, &y, t->title, 1);
    if (t->alt) trace_line(w, lang, &y, t->alt, 0);
    for (int i = 0; i < t->nfields; i++) {
        char line[1024];
        snprintf(line, sizeof line, "%s: %s", t->fields[i].name, t->fields[i].value);
        trace_line(w, lang, &y, line, 0);
    }
    if (t->code) trace_line(w, lang, &y, t->code, 0);
    if (t->qty) trace_line(w, lang, &y, t->qty, 0);
    if (t->symbology) {
        char *c = clean(t->payload, lang == 1 ? '"' : '^');
        size_t n = strlen(t->payload);
        if (lang == 1 && t->symbology == 1) w_fmt(w, "QRCODE 16,%d,M,4,A,0,\"%s\"\r\n", y, c);
        else if (lang == 1) w_fmt(w, "BARCODE 16,%d,\"128\",64,%d,0,2,2,\"%s\"\r\n", y, t->show, c);
        else if (lang == 2 && t->symbology == 1) w_fmt(w, "^FO16,%d^BQN,2,4^FDQA,%s^FS\n", y, c);
        else if (lang == 2) w_fmt(w, "^FO16,%d^BY2^BCN,64,%c,N,N^FD%s^FS\n", y, t->show ? 'Y' : 'N', c);
        else if (t->symbology == 1) {
            /* GS ( k: module size 6, store the data, print it. */
            w_raw(w, "\x1b" "a\x01\x1d(k\x03\x00\x31\x43\x06", 11);
            w_fmt(w, "\x1d(k%c%c\x31\x50\x30", (int)((n + 3) & 0xff), (int)((n + 3) >> 8));
            w_raw(w, t->payload, n);
            w_raw(w, "\x1d(k\x03\x00\x31\x51\x30\n", 9);
            if (t->show) w_fmt(w, "%s\n", t->payload);
            w_raw(w, "\x1b" "a\x00", 3);
        } else {
            /* GS k 73: Code 128, code set B; HRI below when shown. */
            w_fmt(w, "\x1d" "h%c\x1d" "w%c\x1dH%c\x1dk%c%c{B", 64, 2, t->show ? 2 : 0, 73, (int)(n + 2));
            w_raw(w, t->payload, n);
            w_u8(w, '\n');
        }
        free(c);
    }
    if (lang == 1) w_raw(w, "PRINT 1\r\n", 9);
    else if (lang == 2) w_raw(w, "^XZ\n", 4);
    else w_raw(w, "\x1b" "d\x03", 3);
}

/* Reads the job and renders it; NULL when it makes sense, else why not. */
static const char *read_job(Reader *r, Job *job)
{
    const char *err = NULL;
    Trace t = {0};
    Label lb = {0};
    job->key = r_str(r);
    job->printer = r_str(r);
    int has_label = r_u8(r);
    if (has_label) lb = r_label(r);
    int paper = r_u8(r) ? r_u8(r) : 0;
    job->copies = r_u8(r);
    int32_t tag = (int32_t)r_u32(r);
    uint32_t width = 0, height = 0;
    size_t nrows = 0;
    uint8_t *rows = NULL;
    if (tag == 1) {
        width = r_u32(r), height = r_u32(r);
        rows = r_bytes(r, &nrows);
    } else if (tag == 2) {
        t.title = r_str(r), t.alt = r_opt_str(r), t.code = r_opt_str(r), t.qty = r_opt_str(r);
        t.nfields = (int32_t)r_u32(r);
        if (t.nfields < 0 || (size_t)t.nfields > r->len) t.nfields = 0, r->err = 1;
        t.fields = calloc(t.nfields + 1, sizeof *t.fields);
        for (int i = 0; i < t.nfields; i++) t.fields[i].name = r_str(r), t.fields[i].value = r_str(r);
        if (r_u8(r)) t.payload = r_str(r), t.symbology = (int32_t)r_u32(r), t.show = r_bool(r);
        r_u16(r); /* templateVersion */
    }
    job->expires = r_u8(r) ? (int64_t)r_u64(r) : 0;
    int lang = !has_label ? 0 : !strcasecmp(lb.lang, "TSPL") ? 1 : !strcasecmp(lb.lang, "ZPL") ? 2 : -1;
    job->receipt = tag == 1 || lang == 0;
    Writer w = {0};
    if (r->err || (tag != 1 && tag != 2)) err = "malformed job";
    else if (!*job->key) err = "empty job key";
    else if (!job->copies) err = "copies must be at least 1";
    else if (paper && paper != 58 && paper != 80) err = "paper width must be 58 or 80 mm";
    else if (tag == 1 && (!width || !height || width > 65535 * 8 || height > 65535)) err = "empty or oversized bitmap";
    else if (tag == 1 && nrows != (size_t)(width + 7) / 8 * height) err = "bitmap rows do not match its size";
    else if (tag == 1 && paper && width > (paper == 58 ? 384u : 576u)) err = "bitmap wider than the paper";
    else if (tag == 2 && (lang < 0 || (has_label && (!lb.width_mm || !lb.height_mm)))) err = "unusable label";
    else if (tag == 2 && (t.symbology < 0 || t.symbology > 2 || (t.symbology && !*t.payload) || (t.symbology == 2 && strlen(t.payload) > 250))) err = "bad machine code";
    else if (tag == 1) {
        uint32_t x = (width + 7) / 8;
        uint8_t head[10] = { 0x1b, '@', 0x1d, 'v', '0', 0, x & 0xff, x >> 8, height & 0xff, height >> 8 };
        w_raw(&w, head, 10);
        w_raw(&w, rows, nrows);
        w_raw(&w, "\x1b" "d\x03", 3);
    } else
        render_trace(&w, &t, lang, &lb);
    job->data = w.data, job->n = w.len;
    free(rows), free(lb.lang), free(t.title), free(t.alt), free(t.code), free(t.qty), free(t.payload);
    for (int i = 0; i < t.nfields; i++) free(t.fields[i].name), free(t.fields[i].value);
    free(t.fields);
    return err;
}

static void job_free(Job *j)
{
    free(j->key), free(j->printer), free(j->data), free(j);
}

/* ---- Worker ---- */

static void *worker(void *arg)
{
    Local *l = arg;
    pthread_mutex_lock(&l->mu);
    for (;;) {
        while (!l->head && !l->stopped) pthread_cond_wait(&l->cv, &l->mu);
        if (l->stopped) break;
        Job *j = l->head;
        l->head = j->next;
        if (!l->head) l->tail = NULL;
        if (j->expires && now_s() > j->expires) {
            set_state(l, j->key, "EXPIRED", NULL, NULL);
            job_free(j);
            continue;
        }
        set_state(l, j->key, "PRINTING", NULL, NULL);
        pthread_mutex_unlock(&l->mu);
        Writer w = {0};
        w_raw(&w, j->data, j->n);
        if (j->receipt) w_cut(&w, l->cut);
        int tag = 0;
        char *msg = NULL;
        for (int c = 0; c < j->copies && !tag; c++)
            tag = usb_write_job(l->printer, "local", *j->printer ? j->printer : NULL, w.data, w.len, &msg);
        free(w.data);
        pthread_mutex_lock(&l->mu);
        if (tag) set_state(l, j->key, "FAILED", printer_error_code(tag), msg ? msg : "");
        else set_state(l, j->key, "DONE", NULL, NULL);
        free(msg);
        job_free(j);
    }
    pthread_mutex_unlock(&l->mu);
    return NULL;
}

static void local_stop(Local *l)
{
    pthread_mutex_lock(&l->mu);
    l->stopped = 1;
    pthread_cond_signal(&l->cv);
    pthread_mutex_unlock(&l->mu);
}

static void local_destroy(void *obj)
{
    Local *l = obj;
    local_stop(l);
    if (l->journal) pthread_join(l->thread, NULL);
    while (l->head) {
        Job *j = l->head;
        l->head = j->next;
        job_free(j);
    }
    for (size_t i = 0; i < l->nrecs; i++) free(l->recs[i].key), free(l->recs[i].code), free(l->recs[i].msg);
    usb_free(l->printer);
    free(l->recs), free(l->journal), free(l);
}

/* ---- Exports ---- */

EXPORT uint64_t uniffi_mps_agent_fn_constructor_mpslocalprint_start(RustBuffer config, uint64_t printer,
                                                                    RustCallStatus *st)
{
    Reader r = r_of(config);
    char *dir = r_str(&r);
    CutMode cut = r_cut(&r);
    int64_t retention = r_u8(&r) ? (int64_t)r_u32(&r) : -1;
    rb_free(config); /* the font source is not needed: nothing is drawn with fonts here */
    Local *l = calloc(1, sizeof *l);
    pthread_mutex_init(&l->mu, NULL);
    pthread_cond_init(&l->cv, NULL);
    l->cut = cut, l->printer = printer;
    l->journal = malloc(strlen(dir) + 32);
    sprintf(l->journal, "%s/local_journal.txt", dir);
    mkdir(dir, 0700);
    free(dir);
    if (r.err || journal_load(l, retention)) {
        status_error(st, 2, r.err ? "malformed config" : "cannot keep the local journal");
        free(l->journal), l->journal = NULL; /* no worker to join */
        local_destroy(l);
        return 0;
    }
    pthread_create(&l->thread, NULL, worker, l);
    return handle_new(H_LOCAL, l, local_destroy);
}

EXPORT uint64_t uniffi_mps_agent_fn_clone_mpslocalprint(uint64_t h, RustCallStatus *st) { return handle_clone(h); }
EXPORT void uniffi_mps_agent_fn_free_mpslocalprint(uint64_t h, RustCallStatus *st) { handle_free(h); }

EXPORT RustBuffer uniffi_mps_agent_fn_method_mpslocalprint_submit(uint64_t h, RustBuffer buf, RustCallStatus *st)
{
    Local *l = handle_get(h, H_LOCAL);
    Reader r = r_of(buf);
    Job *j = calloc(1, sizeof *j);
    const char *err = read_job(&r, j);
    rb_free(buf);
    Writer w = {0};
    pthread_mutex_lock(&l->mu);
    Rec *old = find_rec(l, j->key);
    if (l->stopped) status_error(st, SUB_STOPPED, "local printing is stopped");
    else if (err) status_error(st, SUB_INVALID, err);
    else if (old) {
        w_u32(&w, 2);
        w_state(&w, old);
    } else {
        Rec *rec = add_rec(l, j->key);
        strcpy(rec->state, "QUEUED");
        rec->received = rec->updated = now_s();
        if (journal_add(l, rec)) {
            free(rec->key);
            l->nrecs--;
            status_error(st, SUB_JOURNAL, "cannot write the local journal");
        } else {
            w_u32(&w, 1);
            if (l->tail) l->tail->next = j;
            else l->head = j;
            l->tail = j, j = NULL;
            pthread_cond_signal(&l->cv);
        }
    }
    pthread_mutex_unlock(&l->mu);
    if (j) job_free(j);
    handle_free(h);
    return w_finish(&w);
}

EXPORT RustBuffer uniffi_mps_agent_fn_method_mpslocalprint_outcome(uint64_t h, RustBuffer key_buf, RustCallStatus *st)
{
    Local *l = handle_get(h, H_LOCAL);
    char *key = rb_string(key_buf);
    rb_free(key_buf);
    Writer w = {0};
    pthread_mutex_lock(&l->mu);
    Rec *r = find_rec(l, key);
    w_bool(&w, r != NULL);
    if (r) w_state(&w, r);
    pthread_mutex_unlock(&l->mu);
    free(key);
    handle_free(h);
    return w_finish(&w);
}

EXPORT RustBuffer uniffi_mps_agent_fn_method_mpslocalprint_recent(uint64_t h, uint32_t limit, RustCallStatus *st)
{
    Local *l = handle_get(h, H_LOCAL);
    Writer w = {0};
    pthread_mutex_lock(&l->mu);
    size_t n = l->nrecs < limit ? l->nrecs : limit;
    w_u32(&w, n);
    for (size_t i = 0; i < n; i++) {
        Rec *r = &l->recs[l->nrecs - 1 - i];
        w_str(&w, r->key);
        w_state(&w, r);
        w_u64(&w, r->received);
        w_u64(&w, r->updated);
    }
    pthread_mutex_unlock(&l->mu);
    handle_free(h);
    return w_finish(&w);
}

EXPORT RustBuffer uniffi_mps_agent_fn_method_mpslocalprint_printers(uint64_t h, RustCallStatus *st)
{
    Local *l = handle_get(h, H_LOCAL);
    RustBuffer out = usb_list_printers(l->printer);
    handle_free(h);
    return out;
}

EXPORT void uniffi_mps_agent_fn_method_mpslocalprint_stop(uint64_t h, RustCallStatus *st)
{
    local_stop(handle_get(h, H_LOCAL));
    handle_free(h);
}
