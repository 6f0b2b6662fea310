/*
 * Takes tracking calls from any thread and runs them on one lazily started HandlerThread worker,
 * where events are built by EventBuilder and written to an EventQueue. A BatchScheduler then sends
 * the queue's contents on a single daemon network thread. An AtomicReference state moves from
 * UNINITIALIZED through CONFIGURED (setup) and ENABLING (enable) to ENABLED once enableOnWorker
 * has built the runtime. disable, setConsent(false) and deleteAllLocalData move it to DISABLED.
 * setup must run before enable. Runtime components are created, replaced and cleared on the
 * worker, while config, state and the ignore sets can be read from any thread.
 */
package com.telmelio.ability.tracking.core

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.telmelio.ability.tracking.config.TrackingConfig
import com.telmelio.ability.tracking.diagnostic.DiagnosticCode
import com.telmelio.ability.tracking.diagnostic.DiagnosticEvent
import com.telmelio.ability.tracking.diagnostic.DiagnosticListener
import com.telmelio.ability.tracking.identity.IdentityStore
import com.telmelio.ability.tracking.identity.SessionManager
import com.telmelio.ability.tracking.property.PresetPropertyProvider
import com.telmelio.ability.tracking.property.SuperPropertyStore
import com.telmelio.ability.tracking.protocol.AutoTrackType
import com.telmelio.ability.tracking.protocol.DeploymentEnvironment
import com.telmelio.ability.tracking.protocol.StandardTrackingEvent
import com.telmelio.ability.tracking.protocol.TrackingEventType
import com.telmelio.ability.tracking.protocol.TrackingLibMethod
import com.telmelio.ability.tracking.protocol.TrackingSendMode
import com.telmelio.ability.tracking.queue.EventQueue
import com.telmelio.ability.tracking.queue.MemoryEventQueue
import com.telmelio.ability.tracking.queue.SqliteEventQueue
import com.telmelio.ability.tracking.queue.TrackingDatabase
import com.telmelio.ability.tracking.transport.BatchScheduler
import com.telmelio.ability.tracking.transport.HttpTransport
import com.telmelio.ability.tracking.transport.RetryController
import com.telmelio.ability.tracking.util.ConsentStore
import com.telmelio.ability.tracking.util.TrackingLog
import com.telmelio.ability.tracking.util.UuidV7
import java.security.SecureRandom
import java.util.Collections
import java.util.LinkedHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

/** 追踪引擎 Facade：所有公开 API 的入口。 */
class TrackingEngine {

    /**
     * Replaced as a whole by copy() in setAnalysisSpace and setEnvironment; the builder's lambdas
     * read this field at build time, so those changes reach events built afterwards.
     */
    @Volatile private var config: TrackingConfig? = null
    /**
     * Holds the application context, never an Activity; teardownRuntime keeps it when keepConfig
     * is true so a fallback enable can reuse it.
     */
    @Volatile private var appContext: Context? = null
    /**
     * Called back with onSdkEnabled at the end of an enable and with onSdkDisabled at the start of
     * detachRuntime.
     */
    @Volatile private var autoTrackLifecycleHost: AutoTrackLifecycleHost? = null
    // 运行时组件：在 worker 上创建与消费
    private var uuid: UuidV7? = null
    /**
     * Set by activateWithQueue or the hard fallback and cleared by teardownRuntime or
     * deleteAllLocalDataOnWorker; null means identity calls such as logout do nothing.
     */
    private var identity: IdentityStore? = null
    private var superProps: SuperPropertyStore? = null
    private var presets: PresetPropertyProvider? = null
    private var builder: EventBuilder? = null
    private var session: SessionManager? = null
    private var queue: EventQueue? = null
    /**
     * Volatile because detachRuntime reads it on the caller thread during disable(), while it is
     * assigned on the worker.
     */
    @Volatile private var scheduler: BatchScheduler? = null
    @Volatile private var consentStore: ConsentStore? = null
    /**
     * Stays null until ensureWorker runs; while workerHandler is null, postWork runs blocks
     * directly on the calling thread.
     */
    private var workerThread: HandlerThread? = null
    private var workerHandler: Handler? = null

    // 上报网络线程：单线程、守护线程
    private var networkExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "ability-tracking-net").apply { isDaemon = true }
    }
    // 公开 API 可在任意线程注册，由 worker 线程消费
    @Volatile private var pendingDynamicSuperProperties: (() -> Map<String, Any?>)? = null
    /**
     * Counts blocks posted to the worker that have not finished; postWork and runBlockingOnWorker
     * raise it before posting and lower it in finally, and awaitIdleForTesting waits for zero.
     */
    private val pendingWorkerTasks = AtomicInteger(0)

    /**
     * Single source of truth for the lifecycle; transitions out of ENABLING use compareAndSet so a
     * concurrent disable is never overwritten.
     */
    private val state = AtomicReference(SdkState.UNINITIALIZED)
    // 启用前注册的超级属性，启用时并入 SuperPropertyStore
    private val pendingSuperProperties = Collections.synchronizedMap(linkedMapOf<String, Any?>())
    // AutoTrack 页面 / 元素黑名单：任意线程写入、读取 → 线程安全集合
    private val ignoredPages = Collections.synchronizedSet<String>(linkedSetOf())
    /**
     * Holds class names that isPageClassIgnored also matches against superclasses;
     * ignoreAutoTrackPageClass adds each name to ignoredPages as well.
     */
    private val ignoredPageClasses = Collections.synchronizedSet<String>(linkedSetOf())
    /**
     * Element ids given to ignoreAutoTrackElementTag; isElementIgnored only tests membership.
     */
    private val ignoredElementTags = Collections.synchronizedSet<Int>(linkedSetOf())

    /**
     * Receives every DiagnosticEvent through emitDiagnostic; a listener that throws is ignored
     * there.
     */
    @Volatile private var diagnosticListener: DiagnosticListener? = null
    // 测试钩子：每条入队事件的数据回调
    @Volatile private var builtEventListenerForTesting: ((JSONObject) -> Unit)? = null
    // 启用期失败注入（仅 debug/测试）：剩余次数 > 0 时启用抛错
    @Volatile var debugEnableInjectFailuresForTesting: Int = 0

    /**
     * Records the thread that last ran enableOnWorker, so a test can check that enable work ran
     * off the caller thread.
     */
    @Volatile var debugEnableWorkerThreadForTesting: Thread? = null

    // 已接入的 AutoTrack 类型
    @Volatile private var autoTrackTypes: Set<AutoTrackType> = emptySet()

    // 心跳周期任务（worker 上驱动，参见 startHeartbeat）
    @Volatile private var heartbeatRunnable: Runnable? = null

    /**
     * Takes effect for the next emitDiagnostic call on any thread; passing null stops delivery,
     * but the debug log line is still written.
     */
    fun setDiagnosticListener(listener: DiagnosticListener?) {
        diagnosticListener = listener
    }

    // ── 初始化 ──

    /**
     * 轻量注入 + 状态迁入 [SdkState.CONFIGURED]。不初始化队列/调度（[enable] 才启动）。
     * 已 ENABLED/ENABLING 时拒绝覆盖，须先 [disable]。
     */
    fun setup(context: Context, config: TrackingConfig) {
        // Reconfiguring while running is refused, so config and consentStore cannot change under a
        // live runtime.
        val cur = state.get()
        if (cur == SdkState.ENABLED || cur == SdkState.ENABLING) {
            TrackingLog.w("setup() ignored while ENABLED/ENABLING; call disable() first")
            return
        }
        // Only the application context is kept, so the engine does not hold on to the Activity or
        // Service that was passed in.
        this.appContext = context.applicationContext
        this.config = config
        // Each setup creates a fresh ConsentStore and replaces the one from any earlier setup.
        val cs = ConsentStore(context.applicationContext)
        consentStore = cs
        TrackingLog.setEnabled(config.enableLog)
        autoTrackTypes = config.autoTrackTypes.toSet()
        state.set(SdkState.CONFIGURED)
        // The worker must exist before the postWork below, or the consent warm-up would run inline
        // on the calling thread.
        ensureWorker()
        // 在 worker 上预热同意缓存，避免调用方在主线程首次同步读盘
        postWork { cs.get() }
        TrackingLog.d("setup ok appId=${config.appId}")
    }

    /** 启用采集 + 批量上报。须在 [setup] 后调用。SQLite 初始化失败 → 降级内存队列，不抛致命。 */
    fun enable() {
        // Fields are read once into locals so the checks and the posted block all use the same
        // config and context.
        val cfg = config
        val ctx = appContext
        if (cfg == null || ctx == null) {
            TrackingLog.w("enable() ignored: not configured")
            return
        }
        // 已知同意被拒绝时禁止启用
        val cs = consentStore
        // Only the cached consent value is checked here to avoid disk reads on the caller;
        // enableOnWorker repeats the check with isDenied().
        if (cs?.cachedDenied() == true) {
            TrackingLog.w("enable() ignored: consent revoked; call setConsent(true) first")
            return
        }
        // 原子迁入 ENABLING：若已是 ENABLING/ENABLED 或非 CONFIGURED/DISABLED，拒绝
        while (true) {
            // Two concurrent enable() calls from CONFIGURED both reach compareAndSet; one wins and
            // posts enableOnWorker, the other loops, sees ENABLING and returns, so only one enable
            // task is posted.
            val cur = state.get()
            if (cur == SdkState.ENABLED) return
            if (cur == SdkState.ENABLING) return
            if (cur != SdkState.CONFIGURED && cur != SdkState.DISABLED) {
                TrackingLog.w("enable() ignored in state $cur")
                return
            }
            if (state.compareAndSet(cur, SdkState.ENABLING)) break
        }

        // Recreates the worker if shutdownForTesting removed it, so the posted enable has a thread
        // to run on.
        ensureWorker()
        postWork { enableOnWorker(cfg, ctx) }
    }

    /** enable 在 worker 上的执行体：主线程不做 SQLite I/O。 */
    private fun enableOnWorker(cfg: TrackingConfig, ctx: Context) {
        // Written before any checks, so it is set even when the enable is abandoned.
        debugEnableWorkerThreadForTesting = Thread.currentThread()
        // disable() or setConsent(false) may have set DISABLED between enable() and this task
        // running.
        if (state.get() != SdkState.ENABLING) {
            // 已被 disable()/setConsent 推进终态：放弃启用，避免复活已关闭的运行时
            TrackingLog.d("enableOnWorker aborted; state=${state.get()}")
            return
        }
        // 同意被拒绝 → ENABLING→DISABLED，不落盘
        val cs = consentStore
        // isDenied() may read persisted consent, which is why it runs here on the worker.
        if (cs != null && cs.isDenied()) {
            TrackingLog.w("enableOnWorker aborted: consent revoked")
            // Moves ENABLING to DISABLED; if another thread already left ENABLING, the loop stops
            // without overwriting that state.
            while (true) {
                if (state.compareAndSet(SdkState.ENABLING, SdkState.DISABLED)) { break }
                if (state.get() != SdkState.ENABLING) { break }
            }
            return
        }
        try {
            // openQueue already turns a SQLite open failure into a memory queue; this catch
            // handles failures while building the rest of the runtime or starting the scheduler.
            activateWithQueue(cfg, ctx, openQueue(ctx))
        } catch (t: Throwable) {
            // 启用失败：降级为内存队列重试
            TrackingLog.e("enable failed; falling back to memory queue", t)
            try {
                // Clears the partly built runtime and closes its queue, but keeps config and
                // context because the fallback below reuses cfg and ctx.
                teardownRuntime(keepConfig = true)
                if (state.get() != SdkState.ENABLING) return // 启动期间已被终态终止，放弃
                emitDiagnostic(
                    DiagnosticEvent(
                        DiagnosticCode.STORAGE_FALLBACK,
                        "enable init failed; using memory queue",
                    ),
                )
                // Same construction path as the normal enable, including the scheduler, only on a
                // MemoryEventQueue.
                activateWithQueue(cfg, ctx, MemoryEventQueue())
            } catch (fallbackError: Throwable) {
                // 降级仍失败：仍须离开 ENABLING（否则永久卡死）
                TrackingLog.e("enable memory fallback also failed; forcing ENABLED shell", fallbackError)
                try {
                    // Drops whatever the failed memory fallback built before the minimal runtime
                    // is assembled.
                    teardownRuntime(keepConfig = true)
                    // Each call uses up one injected failure. With
                    // debugEnableInjectFailuresForTesting = 1 the memory fallback succeeds. With 2
                    // the hard fallback succeeds. With 3 the last catch runs and the state is still
                    // forced to ENABLED.
                    throwIfInjectedFailure()
                    if (state.get() != SdkState.ENABLING) return
                    // 最后一道：无 SQLite、无 BatchScheduler，仅 memory queue + 会话起点
                    val mq = MemoryEventQueue()
                    queue = mq
                    val u = UuidV7()
                    uuid = u
                    val ident = IdentityStore(mq, u).also { it.loadOrCreate() }
                    identity = ident
                    val sup = createSuperPropertyStore(mq)
                    superProps = sup
                    val ps = PresetPropertyProvider(ctx).also { it.collectStatic() }
                    presets = ps
                    val sess = SessionManager(u, cfg.sessionTimeoutMs)
                    session = sess
                    builder = EventBuilder(
                        u,
                        ident,
                        sess,
                        sup,
                        ps,
                        LIB_VERSION,
                        cfg.libDetail,
                        { emitDiagnostic(it) },
                        { config?.environment?.wireValue },
                        { config?.analysisSpace },
                    )
                    emitDiagnostic(
                        DiagnosticEvent(
                            DiagnosticCode.STORAGE_FALLBACK,
                            "enable hard fallback to memory queue",
                        ),
                    )
                    // Shares the same ENABLING→ENABLED step, session start event, heartbeat and
                    // host callback as the normal path.
                    finishEnableTransition(cfg, ctx, sess)
                } catch (hardFallbackError: Throwable) {
                    // 硬降级也失败 → 记诊断，并以无完整运行时的 ENABLED 状态收尾（不致命）
                    TrackingLog.e(
                        "enable hard fallback failed; leave ENABLING->ENABLED without full runtime",
                        hardFallbackError,
                    )
                    // Reached only when all three attempts threw; builder, queue and scheduler may
                    // be null, so later events end at the "builder unavailable" or "queue
                    // unavailable" diagnostics.
                    emitDiagnostic(
                        DiagnosticEvent(
                            DiagnosticCode.STORAGE_FALLBACK,
                            "enable failed; state kept enabled for diagnosis",
                        ),
                    )
                    // 强制离开 ENABLING，防永久卡死
                    while (true) {
                        // Forces ENABLED only from ENABLING; if disable() already set DISABLED,
                        // that state is left as it is.
                        if (state.compareAndSet(SdkState.ENABLING, SdkState.ENABLED)) break
                        if (state.get() != SdkState.ENABLING) break
                    }
                }
            }
        }
    }

    /** 正常启用：在给定存储后端上构建运行时组件（全程 worker 上执行）。 */
    private fun activateWithQueue(cfg: TrackingConfig, ctx: Context, q: EventQueue) {
        // Checked again because the fallback path calls this after teardownRuntime, and disable()
        // may have run in between.
        if (state.get() != SdkState.ENABLING) {
            // 已被 disable()/setConsent 推进终态：放弃启用，避免复活已关闭的运行时
            return
        }
        // Counts against the injected failures before any component is built, so an injected
        // failure leaves no partial runtime.
        throwIfInjectedFailure()
        // A queue kept by an earlier disable() is closed before it is replaced.
        queue?.takeIf { it !== q }?.let { try { it.close() } catch (_: Throwable) {} }
        queue = q
        // Runs on the chosen queue before the scheduler is created, so the reset is done before
        // any send from this enable.
        q.resetInFlightToPending()

        // UUIDv7 水位持久化到队列 KV，跨重启恢复
        val u = UuidV7(SecureRandom(), { System.currentTimeMillis() }, 0L, -1, { lastTs, counter ->
            q.putKv(KEY_UUID_TS, lastTs.toString())
            q.putKv(KEY_UUID_CTR, counter.toString())
        })
        // A missing or unparsable stored timestamp gives 0, and then restore is skipped; a stored
        // timestamp with a bad counter restores with -1.
        val lastTs = q.getKv(KEY_UUID_TS)?.toLongOrNull() ?: 0L
        val ctr = q.getKv(KEY_UUID_CTR)?.toIntOrNull() ?: -1
        if (lastTs > 0) u.restore(lastTs, ctr)
        uuid = u

        // Takes the queue so identity values load from and save to the same store as events.
        val ident = IdentityStore(q, u).also { it.loadOrCreate() }
        identity = ident

        // The store is loaded here, then pending registrations and any dynamic provider made
        // before enable are applied to it.
        val sup = createSuperPropertyStore(q)
        superProps = sup

        // Static presets are collected once per enable; page data is set later through
        // setCurrentPage.
        val ps = PresetPropertyProvider(ctx).also { it.collectStatic() }
        presets = ps

        val sess = SessionManager(u, cfg.sessionTimeoutMs)
        session = sess

        // 分析空间 + 部署环境运行期可变，每次构建事件时读取当前配置
        builder = EventBuilder(
            u,
            ident,
            sess,
            sup,
            ps,
            LIB_VERSION,
            cfg.libDetail,
            { emitDiagnostic(it) },
            { config?.environment?.wireValue },
            { config?.analysisSpace },
        )

        // enable 时清理超过最大缓存时长的事件
        val now = System.currentTimeMillis()
        // With maxCacheAgeMs of one day, every event older than now minus one day is removed, and
        // each removed event gets its own DROPPED_EXPIRED diagnostic with its id.
        for (e in q.dropExpired(now - cfg.maxCacheAgeMs)) {
            emitDiagnostic(
                DiagnosticEvent(
                    DiagnosticCode.DROPPED_EXPIRED,
                    "expired event dropped",
                    eventId = e.eventId,
                ),
            )
        }

        // The scheduler runs timing on the worker handler and sends on the shared single network
        // thread; transport timeout and retry policy come from cfg.
        val sch = BatchScheduler(
            config = cfg,
            queue = q,
            uuid = u,
            workerHandler = requireNotNull(workerHandler),
            networkExecutor = networkExecutor,
            transport = HttpTransport(cfg.requestTimeoutMs),
            retryController = RetryController(),
            diagnostic = { emitDiagnostic(it) },
        )
        scheduler = sch
        sch.start()

        // Runs after the scheduler starts, so the session start event enqueued there reaches a
        // live scheduler through onEnqueued.
        finishEnableTransition(cfg, ctx, sess)
        // The first flush is posted rather than called, so it runs after this enable task has
        // finished; MANUAL_FLUSH waits for an explicit flush().
        if (cfg.sendMode != TrackingSendMode.MANUAL_FLUSH) {
            postWork { sch.flush() }
        }
    }

    /** enable 收拢点：ENABLING→ENABLED + 会话起点事件 + 心跳 + AutoTrack host 钩子 */
    private fun finishEnableTransition(cfg: TrackingConfig, ctx: Context, sess: SessionManager) {
        // Only a thread still in ENABLING may switch to ENABLED; this loop retries only when
        // compareAndSet fails while the state still reads ENABLING.
        while (true) {
            if (state.compareAndSet(SdkState.ENABLING, SdkState.ENABLED)) break
            if (state.get() != SdkState.ENABLING) {
                TrackingLog.d("enable transition aborted; state=" + state.get())
                // disable() won the race, so the runtime just built is torn down instead of
                // running while the state says DISABLED.
                teardownRuntime(keepConfig = true)
                return
            }
        }
        // The session key returned by onEnable is sent as client_session_key in the session start
        // event.
        val sessionKey = sess.onEnable()
        buildAndEnqueue(
            eventType = TrackingEventType.TRACK,
            eventName = StandardTrackingEvent.SESSION_STARTED.wireValue,
            properties = java.util.Collections.singletonMap("client_session_key", sessionKey),
            trackingLibMethod = TrackingLibMethod.AUTO,
        )
        // Safe to clear only now, because createSuperPropertyStore has already copied these into
        // the live store.
        pendingSuperProperties.clear()
        startHeartbeat(cfg.heartbeatIntervalMs)

        try {
            // Host exceptions are logged and do not undo the enable, since the state is already
            // ENABLED.
            autoTrackLifecycleHost?.onSdkEnabled(ctx)
        } catch (t: Throwable) {
            TrackingLog.e("autotrack host onSdkEnabled failed", t)
        }
    }

    /** 打开 SQLite 队列；失败时降级为内存队列并发诊断。 */
    private fun openQueue(ctx: Context): EventQueue {
        // Any failure while creating or opening the database yields a MemoryEventQueue plus a
        // STORAGE_FALLBACK diagnostic, so enable never receives an exception from here.
        return try {
            val db = TrackingDatabase(ctx) { message ->
                emitDiagnostic(DiagnosticEvent(DiagnosticCode.STORAGE_WRITE_FAILED, message))
            }
            val q = SqliteEventQueue(db)
            // Forces the open inside this try, so a broken database fails here and not on the
            // first enqueue.
            q.ensureOpen()
            q
        } catch (t: Throwable) {
            TrackingLog.e("sqlite open failed, fallback to memory", t)
            emitDiagnostic(
                DiagnosticEvent(
                    DiagnosticCode.STORAGE_FALLBACK,
                    "sqlite unavailable, using memory queue",
                ),
            )
            MemoryEventQueue()
        }
    }

    /**
     * Shared by the normal and hard fallback paths so both apply the pending state the same way.
     */
    private fun createSuperPropertyStore(q: EventQueue): SuperPropertyStore =
        SuperPropertyStore(q).also { store ->
            store.load()
            if (pendingSuperProperties.isNotEmpty()) {
                // Applied after load(), on top of the values it restored; a copy is passed so
                // later changes to the pending map do not reach the store.
                store.register(pendingSuperProperties.toMap())
            }
            // A provider registered before enable, or kept from an earlier enable, is installed on
            // each new store.
            pendingDynamicSuperProperties?.also { store.setDynamicProvider(it) }
        }

    /** 关闭 queue / scheduler / 运行时组件；keepConfig 为 true 时保留 config 与 context 以供降级重试。 */
    private fun teardownRuntime(keepConfig: Boolean) {
        // The heartbeat and scheduler are stopped before the queue they use is closed.
        stopHeartbeat()
        scheduler?.stop()
        scheduler = null
        try { queue?.close() } catch (_: Throwable) {}
        queue = null
        builder = null
        identity = null
        session = null
        superProps = null
        presets = null
        uuid = null
        // false is used only by shutdownForTesting, which returns the engine to a state with no
        // config.
        if (!keepConfig) {
            config = null
            appContext = null
        }
    }

    /** debug/test 注入点：剩余注入次数 > 0 时抛错，否则 no-op。 */
    private fun throwIfInjectedFailure() {
        // With the counter at 2, the first call sets it to 1 and throws, the second sets it to 0
        // and throws, and the third returns.
        val remaining = debugEnableInjectFailuresForTesting
        if (remaining <= 0) return
        debugEnableInjectFailuresForTesting = remaining - 1
        error("injected enable failure")
    }

    // ── 身份与账号 ──

    fun login(loginId: String, emitSignup: Boolean) = postWork { loginTask(loginId, emitSignup) }

    private fun loginTask(loginId: String, emitSignup: Boolean) {
        // Login is dropped unless the engine is ENABLED or ENABLING.
        if (!guardEnabled()) return
        // When changed is false nothing happens. When isSignup is true, one signup event is sent
        // using the anonymous ID read after login.
        val (changed, isSignup) = identity?.login(loginId, emitSignup) ?: Pair(false, false)
        // Logging in again with the current login id changes nothing, so no event is sent.
        if (!changed) return
        if (isSignup) {
            // 首次登录 → 补发一次注册事件（匿名 ID 取当前值）
            val anonymousId = identity!!.getAnonymousId()
            buildAndEnqueue(
                eventType = TrackingEventType.TRACK_SIGNUP,
                eventName = "identity_registered",
                properties = emptyMap(),
                trackingLibMethod = TrackingLibMethod.CODE,
                anonymousId = anonymousId,
            )
        }
    }

    /**
     * logout and resetAnonymousId are not gated by state; they do nothing while identity is null.
     */
    fun logout() = postWork { identity?.logout() }

    fun resetAnonymousId() = postWork { identity?.resetAnonymousId() }

    /**
     * Returns false before setup, because no consent store exists then.
     */
    fun isConsentGranted(): Boolean = consentStore?.get() == true

    /**
     * ENABLING counts as enabled, so this returns true while the worker is still building the
     * runtime.
     */
    fun isEnabled(): Boolean {
        val cur = state.get()
        return cur == SdkState.ENABLED || cur == SdkState.ENABLING
    }

    // ── 事件上报 ──

    /**
     * 设置同意状态并持久化。拒绝时在 worker 上同步停用并删除全部本地数据。
     */
    fun setConsent(granted: Boolean) {
        // Consent cannot be saved before setup, because ConsentStore needs the context.
        val ctx = appContext
        if (ctx == null) {
            TrackingLog.w("setConsent() ignored: call setup() first")
            return
        }
        // A store is created if setup's store is gone, so the choice is always persisted.
        val cs = consentStore ?: ConsentStore(ctx).also { consentStore = it }
        cs.set(granted)
        if (!granted) {
            // Waits up to WORKER_BLOCKING_TIMEOUT_MS, so when this returns normally the runtime is
            // stopped and local data removed; granting consent does not enable again.
            runBlockingOnWorker("setConsent(false)") {
                disableOnWorker()
                deleteAllLocalDataOnWorker()
            }
        }
    }

    /**
     * 发送调用前的 engine 门禁。返回 true 表示可继续构建/入队。
     *
     *  - CONFIGURED / DISABLED：发 DROPPED_NOT_ENABLED 诊断
     *  - UNINITIALIZED：未 setup 直接发送，仅 log
     */
    private fun guardEnabled(): Boolean = when (state.get()) {
        // ENABLING passes so that events queued during enable, including the session start event,
        // are built once the runtime exists.
        SdkState.ENABLED, SdkState.ENABLING -> true
        // Before setup there is no configured listener context, so only a log line is written.
        SdkState.UNINITIALIZED -> {
            TrackingLog.w("SDK not setup; drop event")
            false
        }
        // A setup but not enabled engine reports each dropped event through the listener.
        SdkState.CONFIGURED, SdkState.DISABLED -> {
            emitDiagnostic(
                DiagnosticEvent(
                    DiagnosticCode.DROPPED_NOT_ENABLED,
                    "SDK not enabled; drop event",
                ),
            )
            false
        }
    }

    /** 自定义事件（由 [eventName] 指定）。 */
    fun track(
        eventName: String,
        properties: Map<String, Any?>?,
        trackingLibMethod: TrackingLibMethod = TrackingLibMethod.CODE,
    ) {
        // eventName is passed unchanged; the guard runs later on the worker.
        trackInternal(
            eventType = TrackingEventType.TRACK,
            eventName = eventName,
            properties = properties,
            trackingLibMethod = trackingLibMethod,
        )
    }

    /** 标准事件，lib.method 为 CODE。 */
    fun trackStandard(
        event: StandardTrackingEvent,
        properties: Map<String, Any?>?,
    ) {
        trackInternal(
            eventType = TrackingEventType.TRACK,
            eventName = event.wireValue,
            properties = properties,
            trackingLibMethod = TrackingLibMethod.CODE,
        )
    }

    /**
     * Shared path for every public event call; the state check happens inside buildAndEnqueue on
     * the worker.
     */
    private fun trackInternal(
        eventType: TrackingEventType,
        eventName: String?,
        properties: Map<String, Any?>?,
        trackingLibMethod: TrackingLibMethod,
        anonymousId: String? = null,
        trackingDataAnalysisUnit: Map<String, String>? = null,
        itemType: String? = null,
        itemId: String? = null,
    ) {
        // 在调用线程钉住事件时间并快照属性，构建在 worker 上进行
        val eventTimeMillis = System.currentTimeMillis()
        // Copying here means later changes by the caller to its map do not change an event waiting
        // on the worker; null stays null.
        val props = properties?.let { LinkedHashMap(it) }
        // Posted tasks run in order on one thread, so events keep the order in which the calls
        // were made.
        postWork {
            buildAndEnqueue(
                eventType, eventName, props, trackingLibMethod, anonymousId, trackingDataAnalysisUnit,
                itemType, itemId, eventTimeMillis,
            )
        }
    }

    /**
     * AutoTrack 事件入队：缺必填键（null 或空字符串）→ 不入队，发 AUTOTRACK_MISSING_PROPERTY 诊断。
     * 构建在 worker 上执行。
     */
    fun trackAuto(
        eventName: String,
        properties: Map<String, Any?>,
        requiredKeys: List<String>,
    ) {
        // 调用线程事件时间钉 + 属性快照（同 trackInternal）。
        val eventTimeMillis = System.currentTimeMillis()
        // Copied for the same reason as in trackInternal; the required-key check then reads the
        // copy.
        val props = LinkedHashMap(properties)
        postWork {
            if (!guardEnabled()) return@postWork
            for (k in requiredKeys) {
                // With requiredKeys ["page_id"], props {"page_id": ""} fail the check, so one
                // AUTOTRACK_MISSING_PROPERTY diagnostic is sent and the event is dropped; the
                // first missing key ends the loop.
                if (!props.containsKey(k) || props[k] == null || props[k] == "") {
                    emitDiagnostic(
                        DiagnosticEvent(
                            DiagnosticCode.AUTOTRACK_MISSING_PROPERTY,
                            "autotrack missing $k for $eventName",
                        ),
                    )
                    return@postWork
                }
            }
            buildAndEnqueue(
                TrackingEventType.TRACK,
                eventName,
                props,
                TrackingLibMethod.AUTO,
                eventTimeMillis = eventTimeMillis,
            )
        }
    }

    /**
     * 页面浏览：以 `page_id` / `page_name` 加附加属性上报一条 [StandardTrackingEvent.PAGE_VIEWED] 事件。
     */
    fun trackPageView(pageId: String, pageName: String?, extras: Map<String, Any?>?) {
        // Keys are inserted in order so the page fields come first in the map.
        val props = LinkedHashMap<String, Any?>()
        props["page_id"] = pageId
        if (pageName != null) props["page_name"] = pageName
        // extras are added last, so an extras entry named page_id or page_name replaces the value
        // set above.
        if (extras != null) props.putAll(extras)
        track(StandardTrackingEvent.PAGE_VIEWED.wireValue, props, TrackingLibMethod.CODE)
    }

    /** 设置接入的 AutoTrack 类型。 */
    fun setAutoTrackTypes(types: Set<AutoTrackType>) {
        // Copied so a later change to the caller's set does not change which types are on.
        this.autoTrackTypes = types.toSet()
    }

    /** 当前接入的 AutoTrack 类型集合。 */
    fun getAutoTrackTypes(): Set<AutoTrackType> = autoTrackTypes

    /** 已 ENABLED 且该 AutoTrack 类型已接入。 */
    fun isAutoTrackEnabled(type: AutoTrackType): Boolean =
        state.get() == SdkState.ENABLED && type in autoTrackTypes

    // AutoTrack 页面 / 元素黑名单

    fun ignoreAutoTrackPage(activityName: String) {
        // Matched by exact name in isPageIgnored; blank names are accepted here, unlike
        // ignoreAutoTrackPageClass.
        ignoredPages.add(activityName)
    }

    /** 忽略某页面类（按类名，含子类）；空白类名忽略。 */
    fun ignoreAutoTrackPageClass(className: String) {
        // Blank names are skipped, so they never match a class.
        if (className.isNotBlank()) {
            ignoredPageClasses.add(className)
            ignoredPages.add(className)
        }
    }

    fun ignoreAutoTrackElementTag(id: Int) {
        ignoredElementTags.add(id)
    }

    fun isPageIgnored(activityName: String): Boolean = activityName in ignoredPages

    /** 该类或其任一父类被忽略时返回 true。 */
    fun isPageClassIgnored(pageClass: Class<*>?): Boolean {
        // Returns at once when nothing is ignored, so the superclass walk is skipped.
        if (pageClass == null || ignoredPageClasses.isEmpty()) return false
        var clazz: Class<*>? = pageClass
        // With "BaseActivity" ignored and MainActivity extending it, the first pass misses on
        // MainActivity and the second matches on BaseActivity; the walk stops before Object.
        while (clazz != null && clazz != Any::class.java) {
            if (clazz.name in ignoredPageClasses) return true
            clazz = clazz.superclass
        }
        return false
    }

    /**
     * Exact membership test on the ids stored by ignoreAutoTrackElementTag.
     */
    fun isElementIgnored(id: Int): Boolean = id in ignoredElementTags

    /** 注册超级属性（未启用时暂存）。 */
    fun registerSuperProperties(properties: Map<String, Any?>) {
        postWork {
            // Before enable (superProps null) the properties are kept in pendingSuperProperties
            // and applied when the store is created.
            superProps?.register(properties) ?: pendingSuperProperties.putAll(properties)
        }
    }

    /** 注销超级属性。 */
    fun unregisterSuperProperty(name: String) {
        postWork {
            // The branch is chosen on the worker, where superProps changes, so a removal is not
            // lost between the check and the use.
            if (superProps != null) {
                superProps?.unregister(name)
            } else {
                pendingSuperProperties.remove(name)
            }
        }
    }

    /** 注册方法型动态属性（build 时惰性评估）。 */
    fun registerDynamicSuperProperties(provider: () -> Map<String, Any?>) {
        // Stored at once so a store created by a later enable picks it up; the posted task
        // installs it on a live store.
        pendingDynamicSuperProperties = provider
        postWork {
            // The field is read again when the task runs, so if several calls are queued the live
            // store receives the newest provider.
            val pending = pendingDynamicSuperProperties ?: return@postWork
            superProps?.setDynamicProvider(pending)
        }
    }

    /** 清空超级属性。 */
    fun clearSuperProperties() {
        // Both the live store and the pending map are cleared, so nothing registered before enable
        // comes back after it.
        postWork {
            superProps?.clear()
            pendingSuperProperties.clear()
        }
    }

    // ── 用户自定义 ID 绑定 ──

    fun bindIdentity(idType: String, idValue: String, extraProperties: Map<String, Any?>?) {
        // The id type and value go in as a single-entry analysis unit map, apart from the event
        // properties.
        trackInternal(
            eventType = TrackingEventType.TRACK_ID_BIND,
            eventName = "identity_bound",
            properties = extraProperties,
            trackingLibMethod = TrackingLibMethod.CODE,
            trackingDataAnalysisUnit = Collections.singletonMap(idType, idValue),
        )
    }

    fun unbindIdentity(idType: String, idValue: String, extraProperties: Map<String, Any?>?) {
        trackInternal(
            eventType = TrackingEventType.TRACK_ID_UNBIND,
            eventName = "identity_unbound",
            properties = extraProperties,
            trackingLibMethod = TrackingLibMethod.CODE,
            trackingDataAnalysisUnit = Collections.singletonMap(idType, idValue),
        )
    }

    // ── 物品 ──

    fun itemSet(itemType: String, itemId: String, properties: Map<String, Any?>) {
        // Item events carry no event name; item type and id are passed separately.
        trackInternal(
            eventType = TrackingEventType.ITEM_SET,
            eventName = null,
            properties = properties,
            trackingLibMethod = TrackingLibMethod.CODE,
            itemType = itemType,
            itemId = itemId,
        )
    }

    fun itemDelete(itemType: String, itemId: String) {
        trackInternal(
            eventType = TrackingEventType.ITEM_DELETE,
            eventName = null,
            properties = emptyMap(),
            trackingLibMethod = TrackingLibMethod.CODE,
            itemType = itemType,
            itemId = itemId,
        )
    }

    // ── 用户属性 ──

    fun profileSet(properties: Map<String, Any?>) =
        trackInternal(TrackingEventType.PROFILE_SET, null, properties, TrackingLibMethod.CODE)

    fun profileSetOnce(properties: Map<String, Any?>) =
        trackInternal(TrackingEventType.PROFILE_SET_ONCE, null, properties, TrackingLibMethod.CODE)

    fun profileIncrement(properties: Map<String, Number>) =
        trackInternal(TrackingEventType.PROFILE_INCREMENT, null, properties, TrackingLibMethod.CODE)

    fun profileAppend(properties: Map<String, List<String>>) =
        trackInternal(TrackingEventType.PROFILE_APPEND, null, properties, TrackingLibMethod.CODE)

    /**
     * Each name maps to true; ["a","b"] becomes {a=true, b=true}.
     */
    fun profileUnset(propertyNames: List<String>) {
        val props = LinkedHashMap<String, Any?>()
        for (n in propertyNames) props[n] = true
        trackInternal(TrackingEventType.PROFILE_UNSET, null, props, TrackingLibMethod.CODE)
    }

    /**
     * Sends an empty property map with the PROFILE_DELETE type.
     */
    fun profileDelete() = trackInternal(TrackingEventType.PROFILE_DELETE, null, emptyMap(), TrackingLibMethod.CODE)

    /**
     * 登录（不重置）并上报注册事件，anonymous_id 取调用方传入值。
     */
    fun trackSignup(loginId: String, anonymousId: String, properties: Map<String, Any?>?) {
        // Properties are copied on the caller thread; the login result is ignored, so the signup
        // event is built whether or not the login id changed.
        val props = properties?.let { LinkedHashMap(it) }
        postWork {
            identity?.login(loginId, false)
            buildAndEnqueue(
                eventType = TrackingEventType.TRACK_SIGNUP,
                eventName = "identity_registered",
                properties = props,
                trackingLibMethod = TrackingLibMethod.CODE,
                anonymousId = anonymousId,
            )
        }
    }

    // ── 队列与上报控制 ──

    fun flush() = postWork { scheduler?.flush() }

    /** 本地删除：停调度 + 清除全部本地数据，在 worker 上同步执行（有限等待）。 */
    fun deleteAllLocalData() {
        // Can be called in any state; it blocks the caller for up to WORKER_BLOCKING_TIMEOUT_MS.
        runBlockingOnWorker("deleteAllLocalData") { deleteAllLocalDataOnWorker() }
    }

    /**
     * worker 上停用运行时并清理会话。
     * setConsent(false) 的拒绝副作用复用此体。
     */
    private fun disableOnWorker() {
        // The same body backs setConsent(false) and the disable step of
        // deleteAllLocalDataOnWorker.
        detachRuntime()
        try { session?.clear() } catch (t: Throwable) { TrackingLog.e("session clear failed", t) }
    }

    /** 删除本地数据 + 重置运行时组件（保留配置与同意状态） */
    private fun deleteAllLocalDataOnWorker() {
        // The whole body is wrapped so a failed step is logged, not raised into
        // runBlockingOnWorker.
        try {
            // 1. 若 ENABLED/ENABLING → 先停用进 DISABLED 再清
            val cur = state.get()
            // Stops the runtime before its queue is purged, so the scheduler stops before the
            // queue is purged.
            if (cur == SdkState.ENABLED || cur == SdkState.ENABLING) disableOnWorker()

            // 2. 清空 queue（event + kv）并关闭
            queue?.let { q ->
                try { q.purgeAll() } catch (t: Throwable) { TrackingLog.e("purgeAll failed", t) }
                try { q.close() } catch (_: Throwable) {}
            }
            // Cleared even if purge or close failed, so the next enable opens a new queue.
            queue = null

            // 3. 重置内存态
            identity = null
            superProps = null
            // Registrations made before enable are discarded too, not only the stored ones.
            pendingSuperProperties.clear()
            session?.clear()
            session = null
            builder = null
            uuid = null

            // 4. 删 DB 文件；下次 enable 重新创建
            appContext?.let { ctx ->
                try {
                    // Removes the database file by TrackingDatabase.DB_NAME; a later enable
                    // creates a new one.
                    ctx.deleteDatabase(TrackingDatabase.DB_NAME)
                } catch (t: Throwable) {
                    TrackingLog.e("deleteDatabase failed", t)
                }
            }
            TrackingLog.d("deleteAllLocalData done")
        } catch (t: Throwable) {
            TrackingLog.e("deleteAllLocalData failed", t)
        }
    }

    /** 关闭采集：调用线程同步解除运行时，worker 上清理会话；本地数据保留。 */
    fun disable() {
        // Runs on the caller so that state is DISABLED when disable() returns, even if worker
        // tasks are still queued.
        detachRuntime()
        // Session clearing is posted, so it runs after event tasks queued before disable, which
        // guardEnabled will then drop.
        postWork { session?.clear() }
    }

    /** 同步解除：通知 AutoTrack host、停心跳与调度，状态置 DISABLED，不涉业务数据 I/O */
    private fun detachRuntime() {
        // A failing host callback is logged and does not stop the rest of the detach.
        try {
            autoTrackLifecycleHost?.onSdkDisabled()
        } catch (t: Throwable) { TrackingLog.e("autotrack host onSdkDisabled failed", t) }
        try {
            stopHeartbeat()
            scheduler?.stop()
        } catch (t: Throwable) {
            TrackingLog.e("disable failed", t)
        } finally {
            // Set in finally, so the state is DISABLED even when stopping fails; an enable that is
            // still running then sees this and gives up.
            state.set(SdkState.DISABLED)
        }
    }

    /**
     * worker 同步屏障：在 worker 执行 [block] 并有限等待；超时或异常发诊断。
     * 无 workerHandler 或已在 worker 线程时直接同步执行。
     */
    private fun runBlockingOnWorker(reason: String, block: () -> Unit) {
        // Makes sure the worker exists; the inline branch below runs only if workerHandler is
        // still null.
        ensureWorker()
        val h = workerHandler ?: run { block(); return }
        // Waiting on the latch from the worker itself would never finish, so a call made on the
        // worker runs the block directly.
        if (Looper.myLooper() == h.looper) {
            block(); return
        }
        val latch = CountDownLatch(1)
        val failed = AtomicReference<Throwable?>(null)
        // Counted like postWork tasks, so awaitIdleForTesting also waits for blocking work.
        pendingWorkerTasks.incrementAndGet()
        h.post {
            try {
                block()
            } catch (t: Throwable) {
                failed.set(t)
            } finally {
                pendingWorkerTasks.decrementAndGet()
                latch.countDown()
            }
        }
        // A timeout does not cancel the block; it keeps running on the worker, and the caller only
        // gets a diagnostic.
        val completed = latch.await(WORKER_BLOCKING_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        if (!completed) {
            TrackingLog.e("runBlockingOnWorker timed out: $reason")
            emitDiagnostic(
                DiagnosticEvent(
                    DiagnosticCode.STORAGE_WRITE_FAILED,
                    "$reason did not finish within 5000ms; still running in background",
                ),
            )
        }
        // After a timeout this is usually still null, so a later failure of the block is never
        // reported here.
        val t = failed.get()
        if (t != null) {
            TrackingLog.e("runBlockingOnWorker failed: $reason", t)
            emitDiagnostic(
                DiagnosticEvent(
                    DiagnosticCode.STORAGE_WRITE_FAILED,
                    "$reason failed: ${t.javaClass.simpleName}",
                ),
            )
        }
    }

    // ── 页面与可配置项 ──

    fun setCurrentPage(pageId: String, pageName: String?, properties: Map<String, Any?>?) {
        // Forwarded to the live preset provider; does nothing before enable, when presets is null.
        postWork { presets?.setCurrentPage(pageId, pageName, properties) }
    }

    fun setAnalysisSpace(analysisSpace: String?) {
        // Does nothing before setup.
        val c = config ?: return
        val normalized = TrackingConfig.Builder.normalizedAnalysisSpace(analysisSpace)
        // 规范化后超过 100 字符则不修改
        if (normalized != null && normalized.length > 100) return
        config = c.copy(analysisSpace = normalized)
    }

    /**
     * Reads the latest copied config, including changes from setAnalysisSpace.
     */
    val analysisSpace: String? get() = config?.analysisSpace

    /**
     * 设置部署环境；写入 config，构建事件时读取。未 setup 时静默 no-op。
     */
    fun setEnvironment(environment: DeploymentEnvironment?) {
        // Does nothing before setup; null is allowed and clears the environment.
        val c = config ?: return
        config = c.copy(environment = environment)
    }

    /** 部署环境（未 setup 时 null）。 */
    val environment: DeploymentEnvironment?
        get() = config?.environment

    /** 未确认事件数（无队列时 -1） */
    fun debugPendingCountForTesting(): Int = queue?.unackedCount() ?: -1

    /** 当前会话 ID */
    val sessionId: String?
        get() = session?.sessionId

    /** 当前匿名 ID */
    val anonymousId: String
        get() = identity?.getAnonymousId() ?: ""

    /** 当前登录 ID（未登录为 null） */
    val loginId: String?
        get() = identity?.getLoginId()

    /** 当前有效 ID */
    val distinctId: String
        get() = identity?.getDistinctId() ?: ""

    /**
     * 当前超级属性快照；未启用时返回暂存属性的副本。
     */
    val superProperties: Map<String, Any?>
        get() = superProps?.snapshot() ?: synchronized(pendingSuperProperties) { pendingSuperProperties.toMap() }

    /**
     * Acts directly on the caller thread, not through the worker.
     */
    fun forceIdentityForTesting(anonymousId: String, sessionId: String?) {
        identity?.forceAnonymousIdForTesting(anonymousId)
        sessionId?.let { session?.forceSessionIdForTesting(it) }
    }

    /**
     * The listener gets each event's JSON after it is enqueued; errors it throws are ignored in
     * enqueueBuilt.
     */
    fun setBuiltEventListenerForTesting(listener: ((JSONObject) -> Unit)?) {
        builtEventListenerForTesting = listener
    }

    /** 宿主设置时失败仅记日志，进入禁用态前不抛 */
    internal fun onSetupRejected(reason: String) {
        // The diagnostic is sent in every state.
        emitDiagnostic(
            DiagnosticEvent(
                DiagnosticCode.SETUP_INVALID_CONFIG,
                "setup failed: $reason",
            ),
        )
        val cur = state.get()
        // A running engine keeps its config; otherwise config is cleared and the state goes back
        // to UNINITIALIZED, so enable is refused.
        if (cur != SdkState.ENABLED && cur != SdkState.ENABLING) {
            config = null
            state.set(SdkState.UNINITIALIZED)
        }
    }

    // ── AutoTrack host 接入 ──

    /** 注入 AutoTrack lifecycle 钩子；若已 ENABLED 立即触发 onSdkEnabled。 */
    fun setAutoTrackLifecycleHost(host: AutoTrackLifecycleHost?) {
        // Stored in every state; the late call below covers a host attached after enable has
        // already finished.
        this.autoTrackLifecycleHost = host
        // Only ENABLED triggers the late call; a host set during ENABLING gets its call from
        // finishEnableTransition.
        if (host != null && state.get() == SdkState.ENABLED) {
            val ctx = appContext
            if (ctx != null) {
                try { host.onSdkEnabled(ctx) } catch (t: Throwable) { TrackingLog.e("autotrack host late onSdkEnabled failed", t) }
            }
        }
    }

    /**
     * 前后台切换入口。
     * - 回前台：会话可能换新（发会话起点事件）+ 重启心跳
     * - 进后台：停心跳 + 通知调度
     */
    fun onAppForeground() = postWork {
        // Foreground changes are ignored unless enabled.
        if (!guardEnabled()) return@postWork
        // A non-null id means a new session started, and its id is sent as client_session_key in a
        // session start event.
        val newId = session?.onAppForeground()
        newId?.let {
            buildAndEnqueue(
                eventType = TrackingEventType.TRACK,
                eventName = StandardTrackingEvent.SESSION_STARTED.wireValue,
                properties = java.util.Collections.singletonMap("client_session_key", it),
                trackingLibMethod = TrackingLibMethod.AUTO,
            )
        }
        // An interval of 0 or less, or a missing config, makes startHeartbeat stop the heartbeat
        // without starting it again.
        startHeartbeat(config?.heartbeatIntervalMs ?: 0L)
    }

    /**
     * No state guard; with no runtime, the null session and scheduler make this only stop the
     * heartbeat.
     */
    fun onAppBackground() = postWork {
        session?.onAppBackground()
        stopHeartbeat()
        scheduler?.onAppBackground()
    }

    // ── 内部：构建 + 入队 ──

    private fun buildAndEnqueue(
        eventType: TrackingEventType,
        eventName: String?,
        properties: Map<String, Any?>?,
        trackingLibMethod: TrackingLibMethod,
        anonymousId: String? = null,
        trackingDataAnalysisUnit: Map<String, String>? = null,
        itemType: String? = null,
        itemId: String? = null,
        /** 调用线程钉住的事件时间：null 时由 build 决定。 */
        eventTimeMillis: Long? = null,
    ) {
        // The state is checked again on the worker, since it may have changed after the call was
        // posted.
        if (!guardEnabled()) return
        // After the hard fallback fails, the state is ENABLED but there is no builder, so events
        // end here with a diagnostic.
        val b = builder ?: run {
            emitDiagnostic(
                DiagnosticEvent(
                    DiagnosticCode.DROPPED_NOT_ENABLED,
                    "event builder unavailable; drop $eventType/${eventName.orEmpty()}",
                ),
            )
            return
        }
        // Passes through the event time fixed on the caller thread, when there is one.
        val built = b.build(
            eventType, eventName, properties, trackingLibMethod, anonymousId, trackingDataAnalysisUnit,
            itemType, itemId, eventTimeMillis,
        )
        // A null result from build means the builder rejected the event; build receives the
        // diagnostic lambda, so it can report that itself.
        if (built != null) enqueueBuilt(built)
    }

    /**
     * Needs both queue and config; the capacity limit comes from config.
     */
    private fun enqueueBuilt(ev: BuiltEvent) {
        val cfg = config
        val q = queue
        if (q == null || cfg == null) {
            emitDiagnostic(
                DiagnosticEvent(
                    DiagnosticCode.DROPPED_NOT_ENABLED,
                    "event queue unavailable; drop built event",
                    eventId = ev.eventId,
                ),
            )
            return
        }
        // 满容裁切：保留最新，丢最旧
        val overflow = q.pendingCount() - cfg.maxQueueEvents + 1
        // With 1000 pending and a limit of 1000, overflow is 1 and the oldest is dropped to make
        // room; with 998 pending it is -1 and nothing is dropped.
        if (overflow > 0) {
            for (d in q.dropOldestPending(overflow)) {
                emitDiagnostic(
                    DiagnosticEvent(
                        DiagnosticCode.DROPPED_QUEUE_FULL,
                        "queue full, dropped oldest",
                        eventId = d.eventId,
                    ),
                )
            }
        }
        TrackingLog.d("built ${ev.data.optString("event_name").ifEmpty { ev.data.optString("event_kind") }} attributes=${ev.data.optJSONObject("attributes")}")
        // The queue gets the enqueue time, separate from the event time stored in the JSON.
        q.enqueue(ev.eventId, System.currentTimeMillis(), ev.data.toString())

        // 测试钩子：回调事件数据
        try { builtEventListenerForTesting?.invoke(ev.data) } catch (_: Throwable) {}
        // Tells the scheduler a new event arrived; with no scheduler the event waits in the queue.
        scheduler?.onEnqueued()
    }

    // ── worker ──

    private fun startHeartbeat(intervalMs: Long) {
        // Removing any previous runnable first means only one heartbeat chain is scheduled at a
        // time.
        stopHeartbeat()
        if (intervalMs <= 0) return
        // Runs on the worker; it schedules itself again only after enqueueing, so one failed check
        // ends the chain until startHeartbeat is called again.
        val r = object : Runnable {
            override fun run() {
                if (state.get() != SdkState.ENABLED) return
                if (session?.isForeground != true) return
                val sid = session?.sessionId ?: return
                buildAndEnqueue(
                    TrackingEventType.TRACK,
                    StandardTrackingEvent.SESSION_HEARTBEAT.wireValue,
                    java.util.Collections.singletonMap("client_session_key", sid),
                    TrackingLibMethod.AUTO,
                )
                // Schedules the next beat one interval later; with 30000 ms a foreground session
                // beats every 30 s.
                workerHandler?.postDelayed(this, intervalMs)
            }
        }
        heartbeatRunnable = r
        // The first beat waits a full interval instead of firing right away.
        workerHandler?.postDelayed(r, intervalMs)
    }

    private fun stopHeartbeat() {
        // Uses the stored runnable reference, so only the callback of the current heartbeat chain
        // is removed.
        heartbeatRunnable?.let { workerHandler?.removeCallbacks(it) }
        heartbeatRunnable = null
    }

    /**
     * Synchronized so two threads calling setup or enable at once cannot start two worker threads.
     */
    @Synchronized
    private fun ensureWorker() {
        if (workerThread != null) return
        val t = HandlerThread("ability-tracking").apply { start() }
        workerThread = t
        workerHandler = Handler(t.looper)
    }

    private fun postWork(block: () -> Unit) {
        val h = workerHandler
        // Before the worker exists, blocks run inline, so exceptions are logged but ordering with
        // later worker tasks does not apply.
        if (h == null) {
            // 尚无 worker：在调用线程直接执行
            try {
                block()
            } catch (t: Throwable) {
                TrackingLog.e("work failed", t)
            }
            return
        }
        // Raised before post, so awaitIdleForTesting cannot see zero while the task is queued.
        pendingWorkerTasks.incrementAndGet()
        val posted = h.post {
            try {
                block()
            } catch (t: Throwable) {
                TrackingLog.e("work failed", t)
            } finally {
                pendingWorkerTasks.decrementAndGet()
            }
        }
        // post returns false after the looper has quit; the block never runs, so the counter is
        // lowered here.
        if (!posted) pendingWorkerTasks.decrementAndGet()
    }

    /** 测试：等待 worker 上的异步任务执行完成 */
    fun awaitIdleForTesting(timeoutMillis: Long = 5000L): Boolean {
        // Posts marker tasks and waits until the counter is zero and the message queue is idle.
        ensureWorker()
        val h = workerHandler ?: return false
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
        while (System.nanoTime() < deadline) {
            val remainingMs = (deadline - System.nanoTime()) / 1_000_000L
            if (remainingMs <= 0) return false
            val latch = CountDownLatch(1)
            // False from post means the worker has quit, so idle can never be confirmed.
            if (!h.post { latch.countDown() }) return false
            if (!latch.await(remainingMs, TimeUnit.MILLISECONDS)) return false
            // Tasks posted by earlier tasks, such as the flush posted at the end of enable, keep
            // the counter above zero, so another marker round is run.
            if (pendingWorkerTasks.get() != 0) continue
            if (workerQueueIdle(h)) return true
        }
        return false
    }

    /**
     * Looper.getQueue needs API 23; if reading it throws, the queue is treated as idle and only
     * the counter is used.
     */
    private fun workerQueueIdle(h: Handler): Boolean = try {
        h.looper.queue.isIdle
    } catch (_: Throwable) {
        true
    }

    /**
     * Listener exceptions are swallowed so reporting a diagnostic can never break event handling.
     */
    private fun emitDiagnostic(event: DiagnosticEvent) {
        try {
            diagnosticListener?.onDiagnostic(event)
        } catch (_: Throwable) {
            // 诊断消费者不应阻断埋点上报路径
        }
        // The log line is written even when no listener is set.
        TrackingLog.d("diagnostic ${event.code}: ${event.message}")
    }

    /** 测试生命周期：停 worker + 关队列，避免跨用例残留 */
    fun shutdownForTesting() {
        // Clears config and context as well, so the next test must call setup again.
        teardownRuntime(keepConfig = false)
        pendingDynamicSuperProperties = null
        // Pending callbacks, including a heartbeat, are removed before the looper quits.
        workerHandler?.removeCallbacksAndMessages(null)
        // quitSafely finishes messages already due and then stops; the fields are cleared so a
        // later ensureWorker starts a fresh thread.
        workerThread?.quitSafely()
        workerThread = null
        workerHandler = null
    }

    companion object {
        // UUIDv7 水位持久化的 KV 键
        private const val KEY_UUID_CTR = "uuid_counter"
        /**
         * Both keys live in the queue's KV store and are removed with it by purgeAll.
         */
        private const val KEY_UUID_TS = "uuid_last_ts"
        const val LIB_VERSION = "2.0.2"
        /**
         * Maximum time runBlockingOnWorker waits; the text of the timeout diagnostic states the
         * same 5000 ms.
         */
        private const val WORKER_BLOCKING_TIMEOUT_MS = 5000L
    }
}
