/*
 * netguard.c - stand-in for the netguard packet engine.
 *
 * The real netguard engine is not available here, so this small JNI library
 * takes its place for TelraViaVpnService. It is built for this machine (Arm or
 * x86) by the Maven build. It reads raw IP packets (IPv4 and IPv6) from the
 * TUN descriptor and reports TCP/UDP flows to onSession(), but it forwards
 * nothing: no packet is ever written back, and no reply ever comes.
 *
 * jniStats() returns {read packets, read bytes, written packets, written
 * bytes, write errors, real replies}; only the first two ever move.
 */
#include <jni.h>
#include <poll.h>
#include <errno.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <stdatomic.h>
#include <arpa/inet.h>

#define MAX_FLOWS 256
#define POLL_MS   150
#define PROTO_TCP 6
#define PROTO_UDP 17
#define TCP_FIN   0x01
#define TCP_RST   0x04

struct flow {
    int used, version, protocol, sport, dport;
    unsigned char saddr[16], daddr[16];
};

static atomic_int stop_flag;
static volatile jlong stats[6]; /* only the reader thread writes them */
static struct flow flows[MAX_FLOWS];
static int next_victim;

static struct flow *flow_find(const struct flow *k)
{
    int alen = k->version == 4 ? 4 : 16;
    for (int i = 0; i < MAX_FLOWS; i++) {
        struct flow *f = &flows[i];
        if (f->used && f->version == k->version && f->protocol == k->protocol &&
            f->sport == k->sport && f->dport == k->dport &&
            !memcmp(f->saddr, k->saddr, alen) && !memcmp(f->daddr, k->daddr, alen))
            return f;
    }
    return NULL;
}

static void flow_add(const struct flow *k)
{
    for (int i = 0; i < MAX_FLOWS; i++)
        if (!flows[i].used) {
            flows[i] = *k;
            return;
        }
    /* Table full: the stand-in simply overwrites entries in turn. */
    flows[next_victim] = *k;
    next_victim = (next_victim + 1) % MAX_FLOWS;
}

static void report(JNIEnv *env, jobject thiz, jmethodID cb, const struct flow *k,
                   jboolean open, jint tipo, jboolean debug)
{
    int af = k->version == 4 ? AF_INET : AF_INET6;
    char s[INET6_ADDRSTRLEN], d[INET6_ADDRSTRLEN];
    inet_ntop(af, k->saddr, s, sizeof s);
    inet_ntop(af, k->daddr, d, sizeof d);
    if (debug)
        fprintf(stderr, "netguard stand-in: v%d p%d %s/%d > %s/%d %s %d\n", k->version,
                k->protocol, s, k->sport, d, k->dport, open ? "open" : "close", tipo);
    jstring js = (*env)->NewStringUTF(env, s);
    jstring jd = (*env)->NewStringUTF(env, d);
    if (js && jd)
        (*env)->CallVoidMethod(env, thiz, cb, (jint)k->version, (jint)k->protocol, js,
                               (jint)k->sport, jd, (jint)k->dport, (jint)-1, open, tipo);
    if ((*env)->ExceptionCheck(env)) {
        if (debug)
            (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    if (js) (*env)->DeleteLocalRef(env, js);
    if (jd) (*env)->DeleteLocalRef(env, jd);
}

/* Looks at one IP packet of len bytes; returns its length as given by its header. */
static size_t handle_packet(JNIEnv *env, jobject thiz, jmethodID cb,
                            const unsigned char *p, size_t len, jboolean debug)
{
    struct flow k;
    size_t plen, off;
    memset(&k, 0, sizeof k);
    k.version = p[0] >> 4;

    if (k.version == 4) {
        if (len < 20 || (p[0] & 0x0f) < 5)
            return len;
        plen = (size_t)p[2] << 8 | p[3];
        off = (size_t)(p[0] & 0x0f) * 4;
        k.protocol = p[9];
        memcpy(k.saddr, p + 12, 4);
        memcpy(k.daddr, p + 16, 4);
        if ((((p[6] & 0x1f) << 8) | p[7]) != 0) /* later fragment: no ports */
            k.protocol = -1;
    } else if (k.version == 6) {
        if (len < 40)
            return len;
        plen = 40 + ((size_t)p[4] << 8 | p[5]);
        off = 40;
        k.protocol = p[6];
        memcpy(k.saddr, p + 8, 16);
        memcpy(k.daddr, p + 24, 16);
        /* Skip hop-by-hop, routing and destination options headers. */
        while ((k.protocol == 0 || k.protocol == 43 || k.protocol == 60) && off + 8 <= len) {
            k.protocol = p[off];
            off += ((size_t)p[off + 1] + 1) * 8;
        }
    } else {
        return len;
    }
    if (plen < off || plen > len)
        plen = len;

    if ((k.protocol != PROTO_TCP && k.protocol != PROTO_UDP) ||
        off + (k.protocol == PROTO_TCP ? 14 : 8) > plen)
        return plen; /* other protocols are only counted */

    k.used = 1;
    k.sport = p[off] << 8 | p[off + 1];
    k.dport = p[off + 2] << 8 | p[off + 3];
    struct flow *f = flow_find(&k);
    int flags = k.protocol == PROTO_TCP ? p[off + 13] : 0;

    if (flags & (TCP_FIN | TCP_RST)) {
        /* A close of an unknown flow is neither opened nor reported. */
        if (f) {
            f->used = 0;
            report(env, thiz, cb, &k, JNI_FALSE, (flags & TCP_RST) ? 0 : 1, debug);
        }
    } else if (!f) {
        flow_add(&k);
        report(env, thiz, cb, &k, JNI_TRUE, 0, debug);
    }
    return plen;
}

JNIEXPORT void JNICALL
Java_com_telravia_lobby_bullet_1echo_1lobby_1manager_TelraViaVpnService_jniStart(
    JNIEnv *env, jobject thiz, jint fd, jint uid, jboolean debug)
{
    (void)uid; /* the stand-in cannot tell which uid a packet belongs to */
    static unsigned char buf[65536];
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID cb = (*env)->GetMethodID(env, cls, "onSession",
                                       "(IILjava/lang/String;ILjava/lang/String;IIZI)V");
    (*env)->DeleteLocalRef(env, cls);
    if (!cb)
        return; /* NoSuchMethodError is pending for the caller */

    atomic_store(&stop_flag, 0);
    for (int i = 0; i < 6; i++)
        stats[i] = 0;
    memset(flows, 0, sizeof flows);
    next_victim = 0;
    if (debug)
        fprintf(stderr, "netguard stand-in: reading fd %d, forwarding nothing\n", (int)fd);

    while (!atomic_load(&stop_flag)) {
        struct pollfd pfd = { .fd = fd, .events = POLLIN };
        int r = poll(&pfd, 1, POLL_MS);
        if (r < 0 && errno == EINTR)
            continue;
        if (r < 0 || (pfd.revents & POLLNVAL))
            break;
        if (r == 0)
            continue;
        ssize_t n = read(fd, buf, sizeof buf);
        if (n < 0 && (errno == EINTR || errno == EAGAIN))
            continue;
        if (n <= 0)
            break; /* EOF or error */
        /* A TUN read holds one packet; walk on in case a stream holds several. */
        for (size_t pos = 0, plen; pos < (size_t)n; pos += plen) {
            plen = handle_packet(env, thiz, cb, buf + pos, (size_t)n - pos, debug);
            stats[0]++;
            stats[1] += plen;
        }
    }
    if (debug)
        fprintf(stderr, "netguard stand-in: stopped after %lld packets\n", (long long)stats[0]);
}

JNIEXPORT void JNICALL
Java_com_telravia_lobby_bullet_1echo_1lobby_1manager_TelraViaVpnService_jniStop(
    JNIEnv *env, jobject thiz)
{
    (void)env;
    (void)thiz;
    atomic_store(&stop_flag, 1);
}

JNIEXPORT jlongArray JNICALL
Java_com_telravia_lobby_bullet_1echo_1lobby_1manager_TelraViaVpnService_jniStats(
    JNIEnv *env, jobject thiz)
{
    (void)thiz;
    jlong v[6];
    for (int i = 0; i < 6; i++)
        v[i] = stats[i];
    jlongArray a = (*env)->NewLongArray(env, 6);
    if (a)
        (*env)->SetLongArrayRegion(env, a, 0, 6, v);
    return a;
}
