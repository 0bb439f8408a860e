/*
 * Stand-in for the machine's native database-notification library (dbnotify), which is not in this
 * tree. Built by `mvn verify` into target/stubs/libdbnotify.so; Java (util.data.DbNotifyThread)
 * finds it with -Djna.library.path=target/stubs.
 *
 * It LISTENs on the PostgreSQL database through libpq and hands each notification's channel and
 * payload to the Java callback. No connection data is passed in, so libpq's own defaults apply:
 * the PGHOST, PGPORT, PGDATABASE, PGUSER and PGPASSWORD environment variables (or ~/.pgpass).
 * The state is per thread, as DbNotifyThread makes all its calls on its own thread, so several
 * listener threads in one process each have their own connection.
 */
#include <ctype.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/select.h>
#include <libpq-fe.h>

typedef void (*dbNotifyCallback_t)(char *notify_name, char *payload);

static __thread PGconn *conn = NULL;

/* Connects (again) with application_name app_name; 1 when connected, else 0. */
int initializeDbNotify(const char *app_name)
{
    const char *keys[] = { "application_name", NULL };
    const char *values[] = { app_name, NULL };

    if (conn != NULL) {
        PQfinish(conn);
    }
    conn = PQconnectdbParams(keys, values, 0);
    if (PQstatus(conn) != CONNECTION_OK) {
        fprintf(stderr, "dbnotify: connection failed: %s", PQerrorMessage(conn));
        return 0;
    }
    return 1;
}

/* LISTENs to one channel. The name is folded to lower case, as PostgreSQL folds an unquoted name. */
int addListenString(const char *str)
{
    char *name = strdup(str);
    char *ident;
    char *sql;
    PGresult *res;
    int ok;

    for (char *c = name; *c; c++) {
        *c = tolower((unsigned char) *c);
    }
    ident = PQescapeIdentifier(conn, name, strlen(name));
    free(name);
    if (ident == NULL) {
        fprintf(stderr, "dbnotify: LISTEN %s failed: %s", str, PQerrorMessage(conn));
        return 0;
    }
    sql = malloc(strlen(ident) + 8);
    sprintf(sql, "LISTEN %s", ident);
    PQfreemem(ident);
    res = PQexec(conn, sql);
    free(sql);
    ok = PQresultStatus(res) == PGRES_COMMAND_OK;
    if (!ok) {
        fprintf(stderr, "dbnotify: LISTEN %s failed: %s", str, PQerrorMessage(conn));
    }
    PQclear(res);
    return ok;
}

/*
 * Blocks, calling cb with each notification's channel and payload as strings that the caller frees
 * with freePointer. Returns 0 when the connection is lost.
 */
int listenForNotifications(dbNotifyCallback_t cb)
{
    PGnotify *notify;
    fd_set fds;
    int sock;

    while ((sock = PQsocket(conn)) >= 0) {
        FD_ZERO(&fds);
        FD_SET(sock, &fds);
        if (select(sock + 1, &fds, NULL, NULL, NULL) < 0) {
            if (errno == EINTR) {
                continue;
            }
            break;
        }
        if (!PQconsumeInput(conn)) {
            break;
        }
        while ((notify = PQnotifies(conn)) != NULL) {
            cb(strdup(notify->relname), strdup(notify->extra));
            PQfreemem(notify);
        }
    }
    fprintf(stderr, "dbnotify: connection lost: %s", PQerrorMessage(conn));
    return 0;
}

void freePointer(void *ptr)
{
    free(ptr);
}
