/*
 * Stand-in for the machine's native IPC libraries (javaIPC, blisterFeederIPC, labelSealerIPC,
 * labelPrinterIPC, alertMonitorIPC, scriptMasterIPC), which are not in this tree. One file, built by
 * `mvn verify` into target/stubs/libjavaIPC.so and linked under the other names, so that all of them
 * share this file's state inside one process. Java finds it with -Djna.library.path=target/stubs.
 *
 * It holds only the functions the Java code calls, and the senders the JNA interfaces declare.
 * System V message queues (blister feeder, label sealer, script master) and shared memory (blister
 * feeder, label sealer, label printer, system status) let separate Java processes talk through it.
 * Their keys are DOSIS_IPC_KEY (a number, or any other text such as a directory, which is hashed)
 * plus a small offset per queue or segment; without it 0x444f0000 is used.
 *
 * The processes that are not in this tree are played as follows:
 * - fill coordinator, bit monitor, alert monitor and the supervisor's signals: each message is
 *   appended as one line "<function> <arguments> pid=<pid>" to the file named by DOSIS_IPC_LOG
 *   (default dosis-ipc.log in the working directory);
 * - bit monitor inputs: javaBitMonitorInput answers on the caller's own queue, following the
 *   outputs it was given (feeder motor in => extend switch on, motor out => home switch on, door
 *   latch closed);
 * - system status (doors, e-stop, 48 V, EOAT safe travel, system state): a shared record that
 *   starts with doors closed, 48 V on, e-stop off, EOAT safe, running; tests change it with
 *   stubSetStatus;
 * - alert monitor alerts to a program: stubSendAlert; stubRemoveIPC removes this key's queues and
 *   segments.
 */
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ipc.h>
#include <sys/msg.h>
#include <sys/shm.h>
#include <unistd.h>

/* Offsets from the base key */
enum { Q_BSF = 1, Q_LSU = 2, Q_SCRIPT_MASTER = 3, SHM_BSF = 11, SHM_LSU = 12, SHM_PRINTER = 13, SHM_STATUS = 14 };

#define MTYPE_BIT_RESPONSE 1
#define MTYPE_BSF_COMMAND 4
#define MTYPE_LSU_COMMAND 5
#define MTYPE_BSF_DATA 7
#define MTYPE_LSU_DATA 8
#define MTYPE_BSF_MOVE_DATA 10
#define MTYPE_ALERT 123123
#define BSF_FEEDER_MOTOR_IN_OUTPUT 0
#define BSF_FEEDER_MOTOR_OUT_OUTPUT 1
#define BSF_FEEDER_SWITCH_HOME_INPUT 0
#define BSF_FEEDER_SWITCH_EXT_INPUT 1
#define BIT_BSF_DOOR_STATUS 17

/* Messages: the leading long is the System V message type, read as an int by the Java side */
typedef struct { long mtype; long msqid; int command; } commandMessage_t;
typedef struct { long mtype; long msqid; int command; int data; } dataMessage_t;
typedef struct { long mtype; long msqid; int command; float data; } moveDataMessage_t;
typedef struct { long mtype; long msqid; int command; int axisid; double data; } lsuDataMessage_t;
typedef struct { long mtype; long msqid; int command; int state; } bitResponseMessage_t;
typedef struct { long mtype; long msqid; int alertNumber; char alertMessage[32]; } alertMessage_t;
typedef struct { long mtype; int alertNumber; char alertMessage[32]; } smAlertMessage_t;
typedef struct { long mtype; char mtext[48]; } receiveBuffer_t;

/* Shared records, laid out as the JNA structures */
typedef struct {
  int doorSafe, moveSafe, hasBlisters, lowBlisters, inMaintenance;
  int64_t motorHPosition;
  int timestamp;
} bsfData_t;
typedef struct {
  int doorSafe, moveSafe, outputBinFull, hasLids, lowLids, inMaintenance;
  int64_t motorAPosition, motorBPosition, motorCPosition, motorDPosition, motorEPosition, motorFPosition, motorGPosition;
  int timestamp;
} lsuData_t;
typedef struct {
  int printerOK, hasLabels, labelPeelerClear, printHeadClosed;
  char firmwarePN[16], firmwareRev[16], firmwareDate[16], firmwareTime[16];
  int labelsPrinted, labelsLeft, timestamp;
} labelPrinterData_t;
typedef struct { labelPrinterData_t data; int connected; } labelPrinterShm_t;
typedef struct { int flags[28]; } latchStatus_t;
typedef struct { int criticals[3]; int warnings[3]; int timestamp; } lastErrors_t;

/* System status: field, javaGet<Name>, value it starts with */
#define STATUS_FIELDS(X) \
  X(rowLock, RowLock, 0) X(eoatSafeTravel, EOATSafeTravel, 1) X(bsfDoorClosed, BSFDoorClosed, 1) \
  X(lsuDoorClosed, LSUDoorClosed, 1) X(eStop, SystemEStop, 0) X(power48V, System48VStatus, 1) \
  X(powerUp, SysPowerUp, 0) X(startup, SysStartup, 0) X(running, SysRunning, 1) X(shutdown, SysShutdown, 0) \
  X(stop, SysStop, 0) X(pause, SysPause, 0) X(initializing, SysInitializing, 0) X(allStopped, SysAllStopped, 0)
#define STATUS_DECLARE(field, name, start) int field;
typedef struct {
  STATUS_FIELDS(STATUS_DECLARE)
  latchStatus_t latches;
  lastErrors_t lastErrors;
} systemStatus_t;

typedef struct { int offset; size_t size; int id; void *p; } segment_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static segment_t bsfShm = { SHM_BSF, sizeof(bsfData_t), -1, NULL };
static segment_t lsuShm = { SHM_LSU, sizeof(lsuData_t), -1, NULL };
static segment_t printerShm = { SHM_PRINTER, sizeof(labelPrinterShm_t), -1, NULL };
static segment_t statusShm = { SHM_STATUS, sizeof(systemStatus_t), -1, NULL };
static int bsfQueue = -1, lsuQueue = -1, smQueue = -1, ownQueue = -1;
static int bsfExitFlag = 0, lsuExitFlag = 0;
static receiveBuffer_t bsfBuffer, lsuBuffer;
static smAlertMessage_t smBuffer;
static int bitOutputs[64];
static int alertSubsystemId = 0;
static int64_t alertFillId = -1, alertPackId = -1;

static key_t ipcKey(int offset)
{
  const char *s = getenv("DOSIS_IPC_KEY");
  char *end;
  unsigned long base;

  if (s == NULL || *s == '\0') {
    s = "0x444f0000";
  }
  base = strtoul(s, &end, 0);
  if (*end != '\0') {
    uint32_t h = 2166136261u; /* FNV-1a of the text */
    for (; *s; s++) {
      h = (h ^ (unsigned char) *s) * 16777619u;
    }
    base = h;
  }
  return (key_t) ((uint32_t) (base & ~0xffUL) + offset);
}

static void ipcLog(const char *fmt, ...)
{
  char line[512];
  const char *path = getenv("DOSIS_IPC_LOG");
  va_list ap;
  int n, fd;

  va_start(ap, fmt);
  n = vsnprintf(line, sizeof(line) - 32, fmt, ap);
  va_end(ap);
  if (n < 0) {
    return;
  }
  if (n > (int) sizeof(line) - 33) {
    n = sizeof(line) - 33;
  }
  n += snprintf(line + n, 32, " pid=%d\n", (int) getpid());
  fd = open(path != NULL && *path != '\0' ? path : "dosis-ipc.log", O_WRONLY | O_CREAT | O_APPEND, 0666);
  if (fd >= 0) {
    if (write(fd, line, n) < 0) {
      perror("dosis ipc stand-in: log");
    }
    close(fd);
  }
}

static int queue(int offset)
{
  return msgget(ipcKey(offset), IPC_CREAT | 0666);
}

/* Never blocks: a full queue loses the message, as a test then shows. Returns 0 or -1. */
static int post(int offset, void *msg, size_t size)
{
  return msgsnd(queue(offset), msg, size - sizeof(long), IPC_NOWAIT);
}

/* Blocks for the next message. A queue that is gone sets the exit flag and yields mtype 0. */
static receiveBuffer_t *waitMessage(int q, receiveBuffer_t *buf, int *exitFlag)
{
  for (;;) {
    memset(buf, 0, sizeof(*buf));
    if (msgrcv(q, buf, sizeof(buf->mtext), 0, MSG_NOERROR) >= 0) {
      return buf;
    }
    if (errno != EINTR) {
      *exitFlag = 1;
      buf->mtype = 0;
      return buf;
    }
  }
}

/* Creates the segment or attaches to it; a new one, or bForce, starts from zeros. Returns 1 when new. */
static int attach(segment_t *seg, int force, int *ok)
{
  int created = 1;
  int id = shmget(ipcKey(seg->offset), seg->size, IPC_CREAT | IPC_EXCL | 0666);

  if (id < 0 && errno == EEXIST) {
    created = 0;
    id = shmget(ipcKey(seg->offset), seg->size, 0666);
  }
  *ok = 0;
  if (id < 0) {
    return 0;
  }
  if (seg->p == NULL || seg->id != id) {
    void *p = shmat(id, NULL, 0);
    if (p == (void *) -1) {
      return 0;
    }
    if (seg->p != NULL) {
      shmdt(seg->p);
    }
    seg->p = p;
    seg->id = id;
  }
  if (created || force) {
    memset(seg->p, 0, seg->size);
  }
  *ok = 1;
  return created;
}

static int setupSegment(segment_t *seg, int force)
{
  int ok;

  pthread_mutex_lock(&lock);
  attach(seg, force, &ok);
  pthread_mutex_unlock(&lock);
  return ok;
}

static int cleanupSegment(segment_t *seg)
{
  int ok = 0;

  pthread_mutex_lock(&lock);
  if (seg->p != NULL) {
    ok = shmdt(seg->p) == 0;
    seg->p = NULL;
    seg->id = -1;
  }
  pthread_mutex_unlock(&lock);
  return ok;
}

static systemStatus_t *status(void)
{
  int ok;

  pthread_mutex_lock(&lock);
  if (statusShm.p == NULL && attach(&statusShm, 0, &ok)) {
    systemStatus_t *s = statusShm.p;
#define STATUS_START(field, name, start) s->field = start;
    STATUS_FIELDS(STATUS_START)
  }
  pthread_mutex_unlock(&lock);
  return statusShm.p;
}

static int setData(segment_t *seg, const void *data, size_t size)
{
  if (seg->p == NULL || data == NULL) {
    return 0;
  }
  memcpy(seg->p, data, size);
  return 1;
}

/* ---------------- javaIPC ---------------- */

void initIPC(void)
{
  status();
}

void initSharedMem(void)
{
  status();
}

#define STATUS_GETTER(field, name, start) \
  int javaGet##name(void) { systemStatus_t *s = status(); return s != NULL ? s->field : 0; }
STATUS_FIELDS(STATUS_GETTER)

latchStatus_t *javaGetLatchStatus(void)
{
  systemStatus_t *s = status();
  return s != NULL ? &s->latches : NULL;
}

lastErrors_t *javaGetLastErrors(void)
{
  systemStatus_t *s = status();
  return s != NULL ? &s->lastErrors : NULL;
}

int javaFillCoordinatorCommand(int iCommand)
{
  ipcLog("javaFillCoordinatorCommand %d", iCommand);
  return 0;
}

int javaBitMonitorOutput(int iBit, int bValue)
{
  ipcLog("javaBitMonitorOutput %d %d", iBit, bValue != 0);
  if (iBit >= 0 && iBit < 64) {
    bitOutputs[iBit] = bValue != 0;
  }
  return 0;
}

/* The bit monitor's answer comes back on the caller's own queue */
int javaBitMonitorInput(int iBit)
{
  bitResponseMessage_t msg = { MTYPE_BIT_RESPONSE, 0, iBit, 0 };

  ipcLog("javaBitMonitorInput %d", iBit);
  switch (iBit) {
    case BSF_FEEDER_SWITCH_HOME_INPUT:
      msg.state = bitOutputs[BSF_FEEDER_MOTOR_OUT_OUTPUT];
      break;
    case BSF_FEEDER_SWITCH_EXT_INPUT:
      msg.state = bitOutputs[BSF_FEEDER_MOTOR_IN_OUTPUT];
      break;
    case BIT_BSF_DOOR_STATUS:
      msg.state = 1;
      break;
  }
  return msgsnd(ownQueue, &msg, sizeof(msg) - sizeof(long), IPC_NOWAIT);
}

int javaBitMonitorLsfDoorCommand(int iCommand)
{
  ipcLog("javaBitMonitorLsfDoorCommand %d", iCommand);
  return 0;
}

int javaBitMonitorBsfDoorCommand(int iCommand)
{
  ipcLog("javaBitMonitorBsfDoorCommand %d", iCommand);
  return 0;
}

int javaBitMonitorEStopCommand(int iCommand)
{
  ipcLog("javaBitMonitorEStopCommand %d", iCommand);
  return 0;
}

/* The supervisor's signals are recorded, never sent */
void javaSendInitializedSignal(int iSrcAddr)
{
  ipcLog("javaSendInitializedSignal %d", iSrcAddr);
}

void javaSendSystemRunningSignal(int iSrcAddr)
{
  ipcLog("javaSendSystemRunningSignal %d", iSrcAddr);
}

void javaSendSystemPauseSignal(int iSrcAddr)
{
  ipcLog("javaSendSystemPauseSignal %d", iSrcAddr);
}

void javaSendSystemStopSignal(int iSrcAddr)
{
  ipcLog("javaSendSystemStopSignal %d", iSrcAddr);
}

/* ---------------- blisterFeederIPC ---------------- */

int setupBlisterFeederSharedMemory(int bForce)
{
  return setupSegment(&bsfShm, bForce);
}

int cleanupBlisterFeederSharedMemory(void)
{
  return cleanupSegment(&bsfShm);
}

int setSharedBlisterFeederData(bsfData_t *data)
{
  return setData(&bsfShm, data, sizeof(*data));
}

int getSharedBlisterFeederData(bsfData_t *data)
{
  if (bsfShm.p == NULL || data == NULL) {
    return 0;
  }
  memcpy(data, bsfShm.p, sizeof(*data));
  return 1;
}

#define SHARED_VALUE(seg, type, field, setter, getter) \
  int setter(int bVal) { type *d = seg.p; if (d == NULL) return 0; d->field = bVal; return 1; } \
  int getter(void) { type *d = seg.p; return d != NULL ? d->field : 0; }

SHARED_VALUE(bsfShm, bsfData_t, moveSafe, setBlisterFeederSafeTravel, getBlisterFeederSafeTravel)
SHARED_VALUE(bsfShm, bsfData_t, doorSafe, setBlisterFeederDoorSafe, getBlisterFeederDoorSafe)
SHARED_VALUE(bsfShm, bsfData_t, lowBlisters, setBlisterFeederLowBlisters, getBlisterFeederLowBlisters)
SHARED_VALUE(bsfShm, bsfData_t, hasBlisters, setBlisterFeederHasBlisters, getBlisterFeederHasBlisters)
SHARED_VALUE(bsfShm, bsfData_t, inMaintenance, setBlisterFeederInMaintenance, getBlisterFeederInMaintenance)

int shareBlisterFeederPosition(int pos)
{
  bsfData_t *d = bsfShm.p;

  if (d == NULL) {
    return 0;
  }
  d->motorHPosition = pos;
  return 1;
}

void initBlisterFeederIPC(void)
{
  bsfQueue = ownQueue = queue(Q_BSF);
  bsfExitFlag = bsfQueue < 0;
}

int getBlisterFeederExitFlag(void)
{
  return bsfExitFlag;
}

receiveBuffer_t *waitBSFMessage(void)
{
  return waitMessage(bsfQueue, &bsfBuffer, &bsfExitFlag);
}

int blisterFeederCommand(int iCommand)
{
  commandMessage_t msg = { MTYPE_BSF_COMMAND, 0, iCommand };
  return post(Q_BSF, &msg, sizeof(msg));
}

int blisterFeederDataCommand(int command, int data)
{
  dataMessage_t msg = { MTYPE_BSF_DATA, 0, command, data };
  return post(Q_BSF, &msg, sizeof(msg));
}

int blisterFeederMoveDataCommand(int command, float data)
{
  moveDataMessage_t msg = { MTYPE_BSF_MOVE_DATA, 0, command, data };
  return post(Q_BSF, &msg, sizeof(msg));
}

/* ---------------- labelSealerIPC ---------------- */

int setupLabelSealerSharedMemory(int bForce)
{
  return setupSegment(&lsuShm, bForce);
}

int cleanupLabelSealerSharedMemory(void)
{
  return cleanupSegment(&lsuShm);
}

int setSharedLabelSealerData(lsuData_t *data)
{
  return setData(&lsuShm, data, sizeof(*data));
}

SHARED_VALUE(lsuShm, lsuData_t, moveSafe, setLabelSealerSafeTravel, getLabelSealerSafeTravel)
SHARED_VALUE(lsuShm, lsuData_t, doorSafe, setLabelSealerDoorSafe, getLabelSealerDoorSafe)
SHARED_VALUE(lsuShm, lsuData_t, lowLids, setLabelSealerLowLids, getLabelSealerLowLids)
SHARED_VALUE(lsuShm, lsuData_t, hasLids, setLabelSealerHasLids, getLabelSealerHasLids)
SHARED_VALUE(lsuShm, lsuData_t, inMaintenance, setLabelSealerInMaintenance, getLabelSealerInMaintenance)
SHARED_VALUE(lsuShm, lsuData_t, outputBinFull, setLabelSealerOutputBinFull, getLabelSealerOutputBinFull)

void initLabelSealerIPC(void)
{
  lsuQueue = ownQueue = queue(Q_LSU);
  lsuExitFlag = lsuQueue < 0;
}

int getLabelSealerExitFlag(void)
{
  return lsuExitFlag;
}

receiveBuffer_t *waitLabelSealerMessage(void)
{
  return waitMessage(lsuQueue, &lsuBuffer, &lsuExitFlag);
}

int labelSealerCommand(int iCommand)
{
  commandMessage_t msg = { MTYPE_LSU_COMMAND, 0, iCommand };
  return post(Q_LSU, &msg, sizeof(msg));
}

int labelSealerDataCommand(int command, int axisid, double data)
{
  lsuDataMessage_t msg = { MTYPE_LSU_DATA, 0, command, axisid, data };
  return post(Q_LSU, &msg, sizeof(msg));
}

/* ---------------- labelPrinterIPC ---------------- */

int setupLabelPrinterSharedMemory(int bForce)
{
  return setupSegment(&printerShm, bForce);
}

int cleanupLabelPrinterSharedMemory(void)
{
  return cleanupSegment(&printerShm);
}

int setSharedLabelPrinterData(labelPrinterData_t *data)
{
  return setData(&printerShm, data, sizeof(*data));
}

SHARED_VALUE(printerShm, labelPrinterShm_t, data.printerOK, setLabelPrinterOKStatus, getLabelPrinterOKStatus)
SHARED_VALUE(printerShm, labelPrinterShm_t, connected, setLabelPrinterConnectedStatus, getLabelPrinterConnectedStatus)
SHARED_VALUE(printerShm, labelPrinterShm_t, data.hasLabels, setLabelPrinterHasLabels, getLabelPrinterHasLabels)
SHARED_VALUE(printerShm, labelPrinterShm_t, data.labelPeelerClear, setLabelPrinterPeelerClear, getLabelPrinterPeelerClear)
SHARED_VALUE(printerShm, labelPrinterShm_t, data.printHeadClosed, setLabelPrinterPrintHeadClosed, getLabelPrinterPrintHeadClosed)
SHARED_VALUE(printerShm, labelPrinterShm_t, data.labelsPrinted, setLabelPrinterLabelsPrinted, getLabelPrinterLabelsPrinted)
SHARED_VALUE(printerShm, labelPrinterShm_t, data.labelsLeft, setLabelPrinterLabelsLeft, getLabelPrinterLabelsLeft)

/* A firmware text is kept when it fits its 16 bytes with the terminator */
#define SHARED_TEXT(field, setter, getter) \
  int setter(const char *val) { \
    labelPrinterShm_t *d = printerShm.p; \
    if (d == NULL || val == NULL || strlen(val) >= sizeof(d->data.field)) return 0; \
    strcpy(d->data.field, val); \
    return 1; \
  } \
  const char *getter(void) { labelPrinterShm_t *d = printerShm.p; return d != NULL ? d->data.field : ""; }

SHARED_TEXT(firmwarePN, setLabelPrinterFirmwarePartNumber, getLabelPrinterFirmwarePartNumber)
SHARED_TEXT(firmwareRev, setLabelPrinterFirmwareRevision, getLabelPrinterFirmwareRevision)
SHARED_TEXT(firmwareDate, setLabelPrinterFirmwareDate, getLabelPrinterFirmwareDate)
SHARED_TEXT(firmwareTime, setLabelPrinterFirmwareTime, getLabelPrinterFirmwareTime)

/* ---------------- alertMonitorIPC ---------------- */

int setupAlertMonitorIPC(int waitForMonitor)
{
  (void) waitForMonitor;
  return 1;
}

void setAlertMonitorSubSystemId(int subsystemId)
{
  alertSubsystemId = subsystemId;
}

void setAlertMonitorDebugLevel(int debugLevel)
{
  (void) debugLevel;
}

int getPID(void)
{
  return (int) getpid();
}

static int alertMonitorMessage(const char *kind, int errorNum, const char *text)
{
  ipcLog("%s %d subsystem=%d fillId=%lld packId=%lld text=%.127s", kind, errorNum, alertSubsystemId,
         (long long) alertFillId, (long long) alertPackId, text != NULL ? text : "");
  return 1;
}

int alertMonitorMessageFatal(int errorNum, const char *text)
{
  return alertMonitorMessage("alertMonitorMessageFatal", errorNum, text);
}

int alertMonitorMessageWarn(int errorNum, const char *text)
{
  return alertMonitorMessage("alertMonitorMessageWarn", errorNum, text);
}

void setAlertMonitorFillId(int64_t fillId)
{
  alertFillId = fillId;
  ipcLog("setAlertMonitorFillId %lld", (long long) fillId);
}

void setAlertMonitorPackId(int64_t packId)
{
  alertPackId = packId;
  ipcLog("setAlertMonitorPackId %lld", (long long) packId);
}

int64_t getAlertMonitorFillId(void)
{
  return alertFillId;
}

int64_t getAlertMonitorPackId(void)
{
  return alertPackId;
}

void clearAlertMonitorFillId(void)
{
  alertFillId = -1;
  ipcLog("clearAlertMonitorFillId");
}

void clearAlertMonitorPackId(void)
{
  alertPackId = -1;
  ipcLog("clearAlertMonitorPackId");
}

/* ---------------- scriptMasterIPC ---------------- */

int setupScriptMasterIPC(int placeMessageOnQue)
{
  (void) placeMessageOnQue;
  smQueue = queue(Q_SCRIPT_MASTER);
  return smQueue >= 0;
}

int getScriptMasterQueueID(void)
{
  return smQueue;
}

/* NULL tells the caller the queue is gone */
smAlertMessage_t *scriptMasterWaitMessage(void)
{
  for (;;) {
    memset(&smBuffer, 0, sizeof(smBuffer));
    if (msgrcv(smQueue, &smBuffer, sizeof(smBuffer) - sizeof(long), 0, MSG_NOERROR) >= 0) {
      return &smBuffer;
    }
    if (errno != EINTR) {
      return NULL;
    }
  }
}

/* ---------------- for tests and runs ---------------- */

/* Sets a system status value by its javaGet name (e.g. "SystemEStop", "BSFDoorClosed"); 0 if unknown */
int stubSetStatus(const char *name, int value)
{
  systemStatus_t *s = status();

#define STATUS_SETTER(field, name_, start) if (s != NULL && strcmp(name, #name_) == 0) { s->field = value; return 1; }
  STATUS_FIELDS(STATUS_SETTER)
  return 0;
}

/* An alert from the alert monitor to the blister feeder (1), label sealer (2) or script master (3) */
int stubSendAlert(int process, int alertNumber, const char *text)
{
  alertMessage_t msg = { MTYPE_ALERT, 0, alertNumber, "" };
  smAlertMessage_t smMsg = { MTYPE_ALERT, alertNumber, "" };

  if (process == 3) {
    strncpy(smMsg.alertMessage, text != NULL ? text : "", sizeof(smMsg.alertMessage) - 1);
    return post(Q_SCRIPT_MASTER, &smMsg, sizeof(smMsg));
  }
  strncpy(msg.alertMessage, text != NULL ? text : "", sizeof(msg.alertMessage) - 1);
  return post(process == 1 ? Q_BSF : Q_LSU, &msg, sizeof(msg));
}

/* Removes this key's queues and segments (a waiting program sees its queue gone) */
void stubRemoveIPC(void)
{
  int offsets[] = { Q_BSF, Q_LSU, Q_SCRIPT_MASTER };
  segment_t *segments[] = { &bsfShm, &lsuShm, &printerShm, &statusShm };
  size_t i;

  for (i = 0; i < sizeof(offsets) / sizeof(offsets[0]); i++) {
    int id = msgget(ipcKey(offsets[i]), 0);
    if (id >= 0) {
      msgctl(id, IPC_RMID, NULL);
    }
  }
  for (i = 0; i < sizeof(segments) / sizeof(segments[0]); i++) {
    int id = shmget(ipcKey(segments[i]->offset), 0, 0);
    if (id >= 0) {
      shmctl(id, IPC_RMID, NULL);
    }
    cleanupSegment(segments[i]);
  }
}
