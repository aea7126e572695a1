#!/usr/bin/env python3
"""Writes the level-0 script file and the game's text table.

src/main/resources/0.app, big-endian, as ScriptVm.load (header) and ScriptVm.loadFunction (code) read it:
    "PAPP" | s32 numStrings | s32 funcCount | s32 codeBufSize (the longest codeLen) |
    funcCount x s32 absolute offset | numStrings x (u16 len + UTF-8) |
    at each offset: s32 codeLen + codeLen x s32 word
  NativeVm.init loads "/" + GameScreen2.currentLevel + ".app", so level n uses "n.app".
src/main/resources/text, as TextUtil.readStringList: s16 n | n x (u16 len + UTF-8); GameScreen2.getText(id).
  Plain ASCII 32..126 (the bitmap font), '^' breaks a line (TextLayout).

Usage: python3 tools/gen_script.py          write both files, then re-read them as the game does
       python3 tools/gen_script.py --check  only re-read and list them
"""
import os
import struct
import sys

ROOT = os.path.normpath(os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
OUT = os.path.join(ROOT, "src", "main", "resources")
APP_FILE = os.path.join(OUT, "0.app")
TEXT_FILE = os.path.join(OUT, "text")

# ---------------------------------------------------------------- VM ops (ScriptVm.run)
# word = op << 24 | arg (low 16 bits); branches add (short) arg to pc, which already points past them.
OPS = {
    "push": 0, "pushstr": 1, "load": 2,
    "lt": 3, "gt": 4, "le": 5, "ge": 6, "ne": 7, "eq": 8,
    "add": 9, "sub": 10, "mul": 11, "div": 12, "neg": 13, "not": 14, "pop": 15,
    "store": 16, "call": 17, "end": 18,
    "jz": 19, "jnz": 20, "jmp": 21,        # 19, 20 pop the condition
    "jz_keep": 22, "jnz_keep": 23,         # same, leaving it on the stack
}
OP_NAMES = dict((v, k) for k, v in OPS.items())

# ---------------------------------------------------------------- natives
# One table with NativeVm.callNative (src/main/java/NativeVm.java): native id -> (name, argument names in push
# order, getArg(0) first). The emitter of each is in NativeVm.callNative, its ScriptBuffer opcode in the emitter
# (ScriptBuffer.java).
# Emitters OR their arguments unmasked: keep every argument 0..255 unless the row says otherwise.
NATIVES = {
    2: ("on", ("actor", "chain", "delay")),                      # op 16
    3: ("off", ("actor", "chain", "delay")),                     # op 17
    4: ("tile_anim", ("x", "y", "frame", "loop", "forward", "chain", "delay")),  # op 13, two words
    5: ("walk", ("actor", "x", "y", "chain", "delay")),          # op 1, done on arrival
    6: ("face", ("actor", "facing", "chain", "delay")),          # op 5
    7: ("pan", ("speed", "x", "y", "chain", "delay")),           # op 2, done at target; holds the camera
    8: ("open_door", ("actor", "chain", "delay")),               # op 10 -> 0x20000008
    9: ("close_door", ("actor", "chain", "delay")),              # op 21 -> 0x20000004
    10: ("frame1", ("actor", "chain", "delay")),                 # op 22
    11: ("event_8000002", ("a", "b", "delay")),                  # op 11
    12: ("shake", ("frames", "amp_x", "amp_y", "delay")),        # op 12
    13: ("event_2000004", ("a", "delay")),                       # op 23
    14: ("use_slot", ("actor", "slot", "chain", "delay")),       # op 30
    15: ("move_onto", ("actor", "dest")),                        # op 39
    16: ("freeze", ("actor", "delay")),                          # op 44
    17: ("arm", ("actor", "delay")),                             # op 40
    18: ("disarm", ("actor", "delay")),                          # op 41
    19: ("speech", ("text", "speaker")),                         # op 7, text 0..32767
    20: ("explode", ("actor", "delay")),                         # op 42
    21: ("vibrate", ("ms",)),                                    # op 43
    22: ("wake", ("actor", "delay")),                            # op 38
    23: ("set_bits", ("x", "y", "bits", "chain")),               # op 14
    24: ("clear_bits", ("x", "y", "bits", "chain")),             # op 15
    25: ("teleport", ("actor", "x", "y", "chain")),              # op 8
    26: ("spawn", ("owner", "target", "type", "x", "y")),        # op 34, two words
    27: ("titled", ("title", "body", "delay")),                  # op 31, two words
    28: ("event_8000004", ("a1", "a2", "a3", "a4", "a5", "a6")),  # op 24, two words
    29: ("message", ("text",)),                                  # op 25, text 0..32767
    30: ("wait", ("steps",)),                                    # op 3, done on step n+1
    31: ("kill", ("actor",)),                                    # op 26
    32: ("activate", ("actor",)),                                # op 27
    33: ("control", ("actor", "delay")),                         # op 6
    34: ("run_later", ("fn", "delay")),                          # op 29, fn < 128
    35: ("transition", ("flag",)),                               # op 33
    36: ("give", ("actor", "action", "amount")),                 # op 20, amount 255 = -1
    37: ("target", ("mode", "actor")),                           # op 32 -> 0x01000002
    38: ("event_2000008", ("a1", "a2", "a3", "a4", "a5", "a6")),  # op 37, two words
    39: ("alarm", ("ticks",)),                                   # op 35
    40: ("alarm_stop", ()),                                      # op 36
    41: ("release_camera", ()),                                  # op 4
    42: ("complete", ()),                                        # op 9 -> 0x02000002
    43: ("letterbox_on", ()),                                    # op 18, input off
    44: ("letterbox_off", ()),                                   # op 19, input on
    45: ("start", ()),                                           # ScriptBuffer.start(): ends every emitting function
    46: ("fail", ("delay",)),                                    # op 28 -> 0x02000001
    47: ("sound", ("id", "loops")),                              # op 45
    48: ("stop_sounds", ()),                                     # op 46
}
NATIVE_IDS = dict((v[0], k) for k, v in NATIVES.items())
WIDE_ARGS = {19: (0,), 29: (0,), 39: (0,)}   # arguments allowed above 255 (still < 32768)

# ---------------------------------------------------------------- level 0 data
# Actor ids (allocation order in 0_0.map, tools/gen_level.py): 1..3 heroes of types 0..2 (hero 1 starts at (3,8)),
# 4 the door (type 10) a script opens, 7 the sniper post (type 44) whose use runs function 5, 10 the pickup (type 23)
# that function 2 takes away.
HERO1, HERO2, DOOR, POST, PICKUP_ACTOR = 1, 2, 4, 7, 10
PAN_TO = (12, 8)          # tile the opening looks at (room B)
PAN_BACK = (6, 8)         # back where hero 1 will stand
WALK_TO = (6, 8)          # hero 1 walks here: op 1 steps x first, then y, so the way from (3,8) must be clear
PICKUP = (HERO2, 4, 5)    # give (actor, Config.actions index, amount): index 4 = kind 4 arrows (type 1 slot 3, max 10)
SOUND_DOOR = 3            # GameScreen2.queueSound ids: Config.soundIds picks the file /s<n>.mid (tools/gen_assets.py)
SOUND_BANG = 18

# Texts 0..8 belong to the level's script.
TEXTS = {
    0: "REACH THE EXIT^KEEP YOUR TEAM ALIVE",
    1: "QUIET NOW.^THE GUARDS ARE CLOSE.",
    2: "HINT",
    3: "0 SWITCHES HERO.^5 ACTS, 1 3 7 USE ITEMS.",
    4: "A DOOR OPENS.",
    5: "",
    6: "AIM, 5 SHOOTS, 0 ENDS",
    7: "",
    8: "",
}
# 9 + type * 4 + slot: item names shown by ScriptBuffer op 20 ("NAME Xn").
ITEM_NAMES = {
    0: ("SHOT", "SPRINT", "DECOY", "DISGUISE"),   # type 0: no action, kinds 1, 2, 3
    1: ("SHOT", "LEAP", "HOOK", "ARROW"),         # type 1: no action, kinds 10, 8, 4
    2: ("STONE", "MINE", "BOMB", "NET"),          # type 2: no action, kinds 6, 5, 9
}
# 30..39: GameScreen2's own screens.
UI_TEXTS = {
    30: "PRESS 5 TO START",
    31: "* QUIT",
    32: "GAME OVER^PRESS 5 TO RETRY",
    33: "LEVEL COMPLETE^PRESS 5",
    34: "ITEMS",
    36: "# VISIT",
}
TEXT_COUNT = 40


def level_functions():
    """Function id -> list of statements: ("native", args...), ("op", operand), ("label", name)."""
    f = {}
    # 0 opening: bars on, message, look at the far side and back, hero 1 walks in, control to hero 1.
    f[0] = [
        ("letterbox_on",),
        ("message", 0),
        ("pan", 4, PAN_TO[0], PAN_TO[1], 0, 0),
        ("wait", 20),
        ("pan", 4, PAN_BACK[0], PAN_BACK[1], 0, 0),
        ("release_camera",),
        ("walk", HERO1, WALK_TO[0], WALK_TO[1], 0, 0),
        ("wait", 10),
        ("letterbox_off",),
        ("control", HERO1, 0),
        ("start",),
    ]
    # 1 dialog, once (var 1): a speech line by hero 1, then a titled hint box.
    f[1] = once(1, [
        ("speech", 1, HERO1),
        ("titled", 2, 3, 0),
        ("start",),
    ])
    # 2 pickup, once (var 2): op 20 shows the item's notice itself; then the pickup is gone.
    f[2] = once(2, [
        ("give",) + PICKUP,
        ("kill", PICKUP_ACTOR),
        ("start",),
    ])
    # 3 the script door, once (var 3): type 10 opens on 0x20000008 (native 8; UnitBehavior case 8).
    f[3] = once(3, [
        ("sound", SOUND_DOOR, 1),
        ("open_door", DOOR, 0, 0),
        ("message", 4),
        ("start",),
    ])
    # 4 a sound and a shake (run when the guard first sees a hero).
    f[4] = [
        ("sound", SOUND_BANG, 1),
        ("shake", 10, 3, 3, 0),
        ("start",),
    ]
    # 5 targeting: MapController's cursor (mode 0: '0' or the menu key leaves it) around the post; the shots are
    # the user's slot 0.
    f[5] = [
        ("message", 6),
        ("target", 0, POST),
        ("start",),
    ]
    # 6 level complete: GameScreen2 shows its own screen (text 33); op 9 holds it back while a party hero is dead.
    f[6] = [
        ("complete",),
        ("start",),
    ]
    return f


def once(var, body):
    """if (vars[var] != 0) return; vars[var] = 1; body"""
    return [("op", "load", var), ("op", "jnz", "done"),
            ("op", "push", 1), ("op", "store", var)] + body + [("label", "done")]


# ---------------------------------------------------------------- assembler
def word(op, arg=0):
    return (OPS[op] << 24) | (arg & 0xFFFF)


def assemble(stmts):
    """Returns the code words; every function ends with op 18."""
    out = []
    labels = {}
    fixups = []
    for st in stmts:
        if st[0] == "label":
            labels[st[1]] = len(out)
        elif st[0] == "op":
            op, arg = st[1], st[2]
            if op in ("jz", "jnz", "jmp", "jz_keep", "jnz_keep"):
                fixups.append((len(out), arg))
                out.append(word(op))
            else:
                assert 0 <= arg <= 0xFFFF or (op == "push" and -32768 <= arg < 0), st
                out.append(word(op, arg))
        else:
            nid = NATIVE_IDS[st[0]]
            args = st[1:]
            names = NATIVES[nid][1]
            assert len(args) == len(names), "%s takes %s" % (st[0], names)
            for i, a in enumerate(args):
                top = 32767 if i in WIDE_ARGS.get(nid, ()) else 255
                assert 0 <= a <= top, "%s %s=%d out of 0..%d" % (st[0], names[i], a, top)
            if nid == 34:
                assert args[0] < 128, "run_later: ScriptBuffer op 29 reads the id as a signed byte"
            for a in args:
                out.append(word("push", a))
            out.append((OPS["call"] << 24) | (nid << 16) | (len(args) << 8))
    out.append(word("end"))
    for pos, name in fixups:
        off = labels[name] - (pos + 1)
        out[pos] |= off & 0xFFFF
    for w in out:
        assert w != 0xFFFFFFFF
    return out


def write_app(path, funcs, strings=()):
    ids = sorted(funcs)
    assert ids == list(range(len(ids)))
    codes = [assemble(funcs[i]) for i in ids]
    head = b"PAPP" + struct.pack(">iii", len(strings), len(codes), max(len(c) for c in codes))
    strs = b"".join(struct.pack(">H", len(s.encode("utf-8"))) + s.encode("utf-8") for s in strings)
    pos = len(head) + 4 * len(codes) + len(strs)
    offsets = []
    body = b""
    for c in codes:
        offsets.append(pos + len(body))
        body += struct.pack(">i", len(c)) + struct.pack(">%dI" % len(c), *c)
    data = head + struct.pack(">%di" % len(offsets), *offsets) + strs + body
    with open(path, "wb") as fh:
        fh.write(data)
    return data


def text_table():
    table = [""] * TEXT_COUNT
    for k, v in TEXTS.items():
        table[k] = v
    for t, names in ITEM_NAMES.items():
        for slot, name in enumerate(names):
            table[9 + t * 4 + slot] = name
    for k, v in UI_TEXTS.items():
        table[k] = v
    for s in table:
        assert all(32 <= ord(ch) <= 126 for ch in s), s
    return table


def write_text(path, table):
    data = struct.pack(">h", len(table))
    for s in table:
        b = s.encode("utf-8")
        data += struct.pack(">H", len(b)) + b
    with open(path, "wb") as fh:
        fh.write(data)


# ---------------------------------------------------------------- check: read back as the game does
class Stream(object):
    """DataStream: big-endian over the whole resource."""

    def __init__(self, data):
        self.data, self.pos = data, 0

    def read_int(self):
        v = struct.unpack_from(">i", self.data, self.pos)[0]
        self.pos += 4
        return v

    def read_string(self):
        n = struct.unpack_from(">H", self.data, self.pos)[0]
        s = self.data[self.pos + 2:self.pos + 2 + n].decode("utf-8")
        self.pos += 2 + n
        return s


def load_app(data):
    """ScriptVm.load + loadFunction for every function: (strings, codeBufSize, [code words])."""
    st = Stream(data)
    if data[:4] != b"PAPP":
        raise ValueError("Invalid app file format.")
    st.pos = 4
    num_strings = st.read_int()
    func_count = st.read_int()
    if func_count <= 0:
        raise ValueError("Invalid code segment - no functions.")
    code_buf = st.read_int()
    offsets = [st.read_int() for _ in range(func_count)]
    strings = [st.read_string() for _ in range(num_strings)]
    funcs = []
    for off in offsets:
        st.pos = off                           # reopen + seek
        n = st.read_int()
        assert n <= code_buf, "codeLen %d > codeBufSize %d" % (n, code_buf)
        code = [st.read_int() & 0xFFFFFFFF for _ in range(n)]
        assert 0xFFFFFFFF not in code          # -1 ends a cached function
        funcs.append(code)
    return strings, code_buf, funcs


def run(code, var_init=None):
    """ScriptVm.run with NativeVm's argument handling; returns (natives called, sp at the end, vars)."""
    stack, sp, pc, calls = [0] * 64, 0, 0, []
    vars_ = dict(var_init or {})
    s16 = lambda v: ((v & 0xFFFF) ^ 0x8000) - 0x8000
    code = code + [0xFFFFFFFF]
    while code[pc] != 0xFFFFFFFF:
        w = code[pc]
        pc += 1
        op, arg = (w >> 24) & 0xFF, w & 0xFFFF
        if op == 0 or op == 1:
            stack[sp] = arg | (0x1000000 if op == 1 else 0)
            sp += 1
        elif op == 2:
            stack[sp] = vars_.get(arg, 0)
            sp += 1
        elif 3 <= op <= 12:
            a, b = s16(stack[sp - 2]), s16(stack[sp - 1])
            r = {3: a < b, 4: a > b, 5: a <= b, 6: a >= b, 7: a != b, 8: a == b}.get(op)
            if r is None:
                r = {9: a + b, 10: a - b, 11: a * b, 12: int(float(a) / b)}[op] & 0xFFFF
            stack[sp - 2] = int(r)
            sp -= 1
        elif op == 13:
            stack[sp - 1] = -s16(stack[sp - 1]) & 0xFFFF
        elif op == 14:
            stack[sp - 1] = int(s16(stack[sp - 1]) == 0)
        elif op == 15:
            sp -= 1
        elif op == 16:
            sp -= 1
            vars_[arg] = stack[sp]
        elif op == 17:
            nid, argc = (w >> 16) & 0xFF, (w >> 8) & 0xFF
            sp -= argc
            args = [s16(stack[sp + i]) for i in range(argc)]
            if nid in NATIVES:
                assert argc == len(NATIVES[nid][1]), (nid, argc)
            calls.append((nid, args))
        elif op == 18:
            break
        elif op in (19, 20, 21):
            if op != 21:
                sp -= 1
            c = stack[sp] & 0xFFFF
            if op == 21 or (op == 19 and c == 0) or (op == 20 and c != 0):
                pc += s16(w)
        elif op in (22, 23):
            c = stack[sp - 1] & 0xFFFF
            if (op == 22 and c == 0) or (op == 23 and c != 0):
                pc += s16(w)
        else:
            raise ValueError("Unknown opcode - 0x%x" % w)
    return calls, sp, vars_


def disasm(w):
    op, arg = (w >> 24) & 0xFF, w & 0xFFFF
    if op == 17:
        nid = (w >> 16) & 0xFF
        return "call %d/%d %s" % (nid, (w >> 8) & 0xFF, NATIVES.get(nid, ("?",))[0])
    if op in (19, 20, 21, 22, 23):
        return "%s %+d" % (OP_NAMES[op], ((arg ^ 0x8000) - 0x8000))
    return "%s %d" % (OP_NAMES.get(op, "?"), arg)


def check():
    with open(APP_FILE, "rb") as fh:
        data = fh.read()
    strings, code_buf, funcs = load_app(data)
    print("%s: %d bytes, %d functions, codeBufSize %d, %d strings" % (APP_FILE, len(data), len(funcs), code_buf,
                                                                        len(strings)))
    for i, code in enumerate(funcs):
        calls, sp, vars_ = run(code)
        assert sp == 0, "function %d leaves sp %d" % (i, sp)
        if calls:
            assert calls[-1][0] == 45, "function %d does not end with native 45" % i
        again, sp2, _ = run(code, vars_)
        assert sp2 == 0
        print("fn %d (%d words): %s%s" % (i, len(code), " ".join("%08X" % w for w in code),
                                           "  [second run: %d calls]" % len(again) if len(again) != len(calls) else ""))
        print("    " + "; ".join(disasm(w) for w in code))
        print("    natives: " + ", ".join("%s%s" % (NATIVES[n][0], tuple(a)) for n, a in calls))
    with open(TEXT_FILE, "rb") as fh:
        data = fh.read()
    st = Stream(data)
    n = struct.unpack_from(">h", data, 0)[0]
    st.pos = 2
    table = [st.read_string() for _ in range(n)]
    assert st.pos == len(data)
    print("%s: %d bytes, %d texts" % (TEXT_FILE, len(data), n))
    for i, s in enumerate(table):
        if s:
            print("  %2d %s" % (i, s))


def main():
    if "--check" not in sys.argv[1:]:
        if not os.path.isdir(OUT):
            os.makedirs(OUT)
        write_app(APP_FILE, level_functions())
        write_text(TEXT_FILE, text_table())
    check()


if __name__ == "__main__":
    main()
