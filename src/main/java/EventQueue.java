/**
 * Deferred event dispatch hub for the game engine.
 *
 * Keeps two pre-allocated arrays of 40 messages each. Events enqueued while a
 * batch is being dispatched go into the other array and are delivered on the
 * next call to dispatchAll(); events beyond the 40th are dropped.
 *
 * Routing is determined by the bits above the low 22 bits of the message type:
 *   0x80000000  --> session controller
 *   0x01000000  --> map controller
 *   0x02000000  --> engine event handler
 *   0x08000000  --> map view
 *   0x20000000  --> behavior subsystem
 *   0x40000000  --> combat subsystem
 */
public final class EventQueue {
    private static Message[] pendingQueue;  // queue currently being processed
    private static Message[] nextQueue;  // queue accumulating new events
    private static int pendingCount = 0;  // number of events in nextQueue
    private static GameScreen2 engine;

    /**
     * Must run before enqueue or dispatchAll. All 80 messages are allocated once and reused.
     */
    public static void initialize(GameScreen2 engine) {
        EventQueue.engine = engine;
        pendingQueue = new Message[40];
        nextQueue = new Message[40];
        for (int i = 0; i < 40; i++) {
            pendingQueue[i] = new Message();
            nextQueue[i] = new Message();
        }
    }

    /**
     * Swapping first means handlers that enqueue write into the other array, so iteration is
     * undisturbed and new events wait for the next call. A message's fields may be overwritten
     * during the following dispatchAll, so handlers must not keep it.
     */
    public static void dispatchAll() {
        if (EventQueue.pendingCount == 0) {
            return;
        }

        Message[] current = pendingQueue;

        pendingQueue = nextQueue;
        nextQueue = current;

        int count = EventQueue.pendingCount;

        EventQueue.pendingCount = 0;

        for (int i = 0; i < count; ++i) {
            Message message;

            // Every message reaches EventManager.handleEvent, whatever its route.
            EventManager.handleEvent(message = pendingQueue[i]);

            // Only an exact high-bit pattern is routed, and -2147483648 is 0x80000000. A type with
            // two route bits, or an unlisted one, reaches no subsystem.
            switch (message.type & ~0x3fffff) {
                case -2147483648:
                    GameScreen2.world.session.controller.onEvent(message);
                    break;
                case 16777216:
                    GameScreen2.world.handleMessage(message);
                    break;
                case 33554432:
                    engine.handleMessage(message);
                    break;
                case 134217728:
                    GameScreen2.world.mapView.handleEvent(message);
                    break;
                case 536870912:
                    GameScreen2.world.session.behavior.handleMessage(message);
                    break;
                case 1073741824:
                    GameScreen2.world.session.combat.handleCommand(message);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * When the queue is full, the event is dropped silently.
     */
    public static void enqueue(int type, int arg1, int arg2, int arg3) {
        if (EventQueue.pendingCount < 40) {
            EventQueue.nextQueue[EventQueue.pendingCount].type = type;
            EventQueue.nextQueue[EventQueue.pendingCount].arg1 = arg1;
            EventQueue.nextQueue[EventQueue.pendingCount].arg2 = arg2;
            EventQueue.nextQueue[EventQueue.pendingCount].arg3 = arg3;
            EventQueue.pendingCount++;
        }
    }
}
