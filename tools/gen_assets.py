#!/usr/bin/env python3
"""Writes the placeholder resources into src/main/resources (standard library only).

Start-up PNGs, /gplogo.bin, MIDI sounds, /tiles.png, the image bank (/i /p /d0, raw indexed pixels), the
sprite set /sprites, the bitmap font, /font and /lang. Run: python3 tools/gen_assets.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def be(fmt, *v):
    return struct.pack('>' + fmt, *v)


def utf(s):  # DataStream.readString = readUTF: u16 length + bytes
    b = s.encode('utf-8')
    return be('H', len(b)) + b


WRITTEN = []


def write(name, data):
    WRITTEN.append((name, len(data)))
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- PNG canvas (RGBA rows)
def rgb(v, a=255):
    return (v >> 16 & 255, v >> 8 & 255, v & 255, a)


def canvas(w, h, c=(0, 0, 0, 0)):
    return [[c] * w for _ in range(h)]


def rect(img, x, y, w, h, c):
    for j in range(max(y, 0), min(y + h, len(img))):
        for i in range(max(x, 0), min(x + w, len(img[0]))):
            img[j][i] = c


def frame(img, x, y, w, h, c):
    rect(img, x, y, w, 1, c), rect(img, x, y + h - 1, w, 1, c)
    rect(img, x, y, 1, h, c), rect(img, x + w - 1, y, 1, h, c)


def png(img):
    h, w = len(img), len(img[0])
    raw = b''.join(b'\0' + bytes(c for px in row for c in px) for row in img)

    def chunk(t, d):
        return be('I', len(d)) + t + d + be('I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', be('IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# ---------------------------------------------------------------- 5x7 pixel font (5x9 cells)
# ASCII 32..126, 5 columns each, bit 0 = top row; rows 7-8 are the descender.
FONT = ('0000000000 00005f0000 0007000700 147f147f14 242a7f2a12 2313086462 3649552250 0005030000 '
        '001c224100 0041221c00 082a1c2a08 08083e0808 0050300000 0808080808 0060600000 2010080402 '
        '3e5149453e 00427f4000 4261514946 2141454b31 1814127f10 2745454539 3c4a494930 0171090503 '
        '3649494936 064949291e 0036360000 0056360000 0814224100 1414141414 0041221408 0201510906 '
        '3249794136 7e1111117e 7f49494936 3e41414122 7f4141221c 7f49494941 7f09090101 3e41415132 '
        '7f0808087f 00417f4100 2040413f01 7f08142241 7f40404040 7f0204027f 7f0408107f 3e4141413e '
        '7f09090906 3e4151215e 7f09192946 4649494931 01017f0101 3f4040403f 1f2040201f 7f2018207f '
        '6314081463 0304780403 6151494543 007f414100 0204081020 0041417f00 0402010204 4040404040 '
        '0001020400 2054545478 7f48444438 3844444420 384444487f 3854545418 087e090102 0000000000 '
        '7f08040478 00447d4000 0000000000 7f10284400 00417f4000 7c04180478 7c08040478 3844444438 '
        '0000000000 0000000000 7c08040408 4854545420 043f444020 3c4040207c 1c2040201c 3c4030403c '
        '4428102844 0000000000 4464544c44 0008364100 00007f0000 0041360800 0804081008').split()
DESC = {'g': '.....|.....|.XXXX|X...X|X...X|X...X|.XXXX|....X|.XXX.',
        'j': '...X.|.....|..XX.|...X.|...X.|...X.|...X.|X..X.|.XX..',
        'p': '.....|.....|XXXX.|X...X|X...X|X...X|XXXX.|X....|X....',
        'q': '.....|.....|.XXXX|X...X|X...X|X...X|.XXXX|....X|....X',
        'y': '.....|.....|X...X|X...X|X...X|X...X|.XXXX|....X|.XXX.'}


def glyph(ch):  # -> 5 column ints, 9 bits each
    if ch in DESC:
        rows = DESC[ch].split('|')
        return [sum(1 << r for r in range(9) if rows[r][x] == 'X') for x in range(5)]
    s = FONT[ord(ch) - 32]
    return [int(s[i:i + 2], 16) for i in range(0, 10, 2)]


def text(img, s, x, y, c, scale=1):
    for ch in s:
        for cx, col in enumerate(glyph(ch)):
            for r in range(9):
                if col >> r & 1:
                    rect(img, x + cx * scale, y + r * scale, scale, scale, c)
        x += 6 * scale


def bitmap_font():
    """BitmapFont: one glyph type per char, font slot 0 only, 5x9 bitmaps in 2-bit pixels."""
    chars = [chr(c) for c in range(32, 127)]
    w, h, adv = 5, 9, 6
    recs = []
    for ch in chars:
        cols, bits = glyph(ch), []
        for y in range(h):
            bits += [1 if cols[x] >> y & 1 else 0 for x in range(w)]  # shade 1 = main colour
        bits += [0] * (-len(bits) % 4)
        data = bytes((bits[i] << 6) | (bits[i + 1] << 4) | (bits[i + 2] << 2) | bits[i + 3]
                     for i in range(0, len(bits), 4))
        recs.append(bytes([1, adv, w, h]) + data)  # slot-0 bit, advance, width, height, bitmap
    out = be('i', 4 * max(len(r) - 4 for r in recs))          # pixelBufferSize
    out += be('i', 84) + bytes(84)                              # fontIndexMap: every font -> slot 0
    out += be('i', 1) + bytes([12]) + be('i', 1) + bytes([8])   # cell height 12, baseline 8
    out += be('i', len(chars)) + b''.join(be('H', ord(c)) for c in chars)
    out += be('i', len(recs)) + b''.join(be('ii', 1, len(r)) + r for r in recs)
    out += be('i', len(chars)) + be('i', 1) * len(chars)       # cache: one slot per char type
    out += be('iiiii', 0xFFFFFF, 0, 1, 2, 3)  # transparentColor, ignored, advance/width/height offsets
    return out


# ---------------------------------------------------------------- MIDI
def midi(notes, prog=80, tick=48):
    trk = be('BBB', 0, 0xC0, prog)
    for n in notes:
        trk += be('BBBB', 0, 0x90, n, 100) + be('BBBB', tick, 0x80, n, 0)
    trk += b'\x00\xff\x2f\x00'
    return b'MThd' + be('IHHH', 6, 0, 1, 96) + b'MTrk' + be('I', len(trk)) + trk


# ---------------------------------------------------------------- start-up images
def startup():
    img = canvas(96, 32, rgb(0x1E50B4))                       # operator splash
    for x in range(0, 96, 8):
        rect(img, x, 0, 4, 32, rgb(0x2E6AD8))
    rect(img, 4, 8, 88, 16, rgb(0xFFFFFF))
    text(img, 'OPERATOR', 24, 11, rgb(0x1E50B4))
    write('cmcc.png', png(img))
    img = canvas(15, 15)
    for y in range(15):
        for x in range(15):
            if abs(x - 7) + abs(y - 7) <= 7 and (abs(x - 7) <= 1 or abs(y - 7) <= 1 or abs(x - 7) + abs(y - 7) <= 4):
                img[y][x] = rgb(0xFFD820)
    write('star.png', png(img))
    img = canvas(120, 36, rgb(0x102040))
    frame(img, 0, 0, 120, 36, rgb(0xFFD820))
    text(img, 'GAME', 13, 4, rgb(0xFFFFFF), 4)
    write('gameLogo.png', png(img))
    img = canvas(114, 22)                                     # sound question
    rect(img, 0, 0, 21, 22, rgb(0x20A040)), frame(img, 0, 0, 21, 22, rgb(0xC0FFC0))
    text(img, 'ON', 5, 7, rgb(0xFFFFFF))
    rect(img, 21, 0, 21, 22, rgb(0xC02020)), frame(img, 21, 0, 21, 22, rgb(0xFFC0C0))
    text(img, 'OFF', 23, 7, rgb(0xFFFFFF))
    text(img, 'SOUND?', 58, 1, rgb(0xFFFFFF))                 # title, shown through a 71x11 clip
    for x in range(42, 114):                                  # strip at y 11-16, 64-px period
        rect(img, x, 13, 1, 2, rgb(0x40C0FF) if (x - 42) % 8 < 5 else rgb(0x205080))
    write('asksound.png', png(img))
    img = canvas(2, 320)
    for y in range(320):
        img[y][0] = img[y][1] = rgb(0x2A2826 + (y % 40 < 20) * 0x101010)
    write('bgline.png', png(img))
    img = canvas(40, 16, rgb(0x303030))
    frame(img, 0, 0, 40, 16, rgb(0xFFD820))
    text(img, 'PLAY', 8, 4, rgb(0xFFFFFF))
    write('gthumb.png', png(img))
    img = canvas(120, 40, rgb(0x202060))
    frame(img, 0, 0, 120, 40, rgb(0xFFFFFF))
    text(img, 'MORE GAMES', 30, 16, rgb(0xFFFFFF))
    write('moreGame.png', png(img))
    img = canvas(78, 17)
    rect(img, 0, 0, 39, 17, rgb(0x20A040)), text(img, 'OK', 14, 4, rgb(0xFFFFFF))
    rect(img, 39, 0, 39, 17, rgb(0xC02020)), text(img, 'EXIT', 46, 4, rgb(0xFFFFFF))
    write('exitConfirm.png', png(img))
    # logo animation: part 0 "G" block, 1 plus, 2 wing (drawn plain on the right, mirrored on the left)
    img = canvas(64, 24)
    rect(img, 1, 0, 22, 24, rgb(0x2050D0)), rect(img, 0, 1, 24, 22, rgb(0x2050D0))
    text(img, 'G', 7, 3, rgb(0xFFFFFF), 2)
    rect(img, 30, 0, 4, 16, rgb(0xFFD820)), rect(img, 24, 6, 16, 4, rgb(0xFFD820))
    for x in range(24):  # tapers to the outer end
        rect(img, 40 + x, 6 - (23 - x) // 4, 1, 2 * ((23 - x) // 4) + 1, rgb(0xFF9020))
    write('gpluslogo.png', png(img))
    partsd = [(24, 24, 0, 0), (16, 16, 24, 0), (12, 24, 40, 0)]   # h, w, srcX, srcY
    objs = []
    for i in range(10):
        k = (9 - i) ** 2
        rows = [(1, -20, -12 - k, 0), (1, 22 + k, -6, 2), (-1, -22 - k, -6, 2)]
        rows.append((1 if i >= 5 else 0, 4, -8, 1))
        objs.append(rows)
    out = be('i', len(partsd)) + b''.join(be('4i', *p) for p in partsd)
    out += be('ii', len(objs), 0)
    for rows in objs:
        out += be('9i', *([0] * 8 + [len(rows)]))
        out += b''.join(be('7i', m, 0, 0, 0, dx, dy, p) for m, dx, dy, p in rows)
    steps = list(range(10)) + [9, 9]
    out += be('ii', 1, len(steps)) + b''.join(be('3i', 0, 0, s) for s in steps) + be('5i', 0, 0, 0, 0, 0)
    write('gplogo.bin', out)
    write('sound1.mid', midi([60, 64, 67, 72, 67, 64, 60, 67], 80))


# ---------------------------------------------------------------- tiles.png (8 tiles of 16x16)
def tiles():
    img = canvas(128, 16)
    for t in range(8):
        for y in range(16):
            for x in range(16):
                X = t * 16 + x
                if t in (0, 3):
                    c = 0x48484E if x == 0 or y == 0 else 0x3C3C40
                    if t == 3 and 16 <= (x - 7.5) ** 2 + (y - 7.5) ** 2 <= 36:
                        c = 0xF0D020
                elif t == 1:
                    c = 0x5A3218 if y % 4 == 3 or (x + (y // 4 % 2) * 4) % 8 == 7 else 0x965028
                elif t == 2:
                    c = 0x508CE6 if (x + 2 * (y // 4)) % 8 == 0 and y % 4 == 1 else 0x285AC8
                elif t == 4:
                    c = 0x289640
                    if (4 <= y <= 12 and 7 <= x <= 8) or (y <= 7 and abs(x - 7.5) <= y - 2.5 and y >= 3):
                        c = 0xFFFFFF
                elif t == 5:
                    c = 0x586818 if (x * 7 + y * 5) % 11 == 0 else 0x6E8228
                elif t == 6:
                    c = 0x646464 if y % 4 == 3 else 0x787878
                else:
                    c = 0x780C0C if (x + y) % 8 < 3 else 0xBE1E1E
                img[y][X] = rgb(c)
    write('tiles.png', png(img))


# ---------------------------------------------------------------- sprite bank and /sprites
# Sprite ids (animation id -> look, colour). Actor ids come from Actor.loadFrames; a mark u/r/d is a
# lighter bar on the side faced (up/right/down; left = mirror of right); style w = 2-frame walk bob,
# a = non-looping 3-frame lunge, x = dead, c/o/h = door closed/open/opening, p = poof, e = explosion.
#   0-22 hero 0 (type 0) blue | 23-60 hero 1 green | 61-94 hero 2 pink | 81-91 type 44 tan
#   95-118, 206-208, 222-226 enemies 21/39/35 red | 155-183, 209-215 types 37/29/47/40 light red
#   119-150, 189-196 types 36/38 dark red | 228-238, 250-254 pickups/lure yellow
#   249, 255, 286-289, 320-324, 359-362, 397-400, 419-422, 617-618 traps, mines, scanners purple
#   265, 445 poof white | 266 explosion orange | 267-278 pushable block grey | 391-396 raft grey
#   298-316 doors brown | 338-343, 405-408, 425-441, 510, 597-601 wall fittings/scenery slate
#   243 chain link white | 261-263 impact arrow cyan (plays once) | 452 cursor, 482 alt cursor cyan
#   Reserved for layouts/maps: 520-522 bolt up/right/down white | 523 ball white | 524 hook white
#   525 mine purple | 526 bomb purple | 527 blast orange | 528 poof white | tile objects: 530 crate
#   grey, 531 chest yellow, 532 lever off->on cyan (non-loop), 533 plant green, 534 torch orange,
#   535 door closed->open brown (non-loop), 536 exit green, 537 plate purple
#   every other id up to 618: neutral slate outline box (placeholder)
ACTORS = {
    'H0': '0u 1u 4r 5r 6da 7ua 8ra 12d 13 14r 16dw 17uw 18rw 20 21a 22x',
    'H1': '23d 24u 25r 27dw 28uw 29rw 31d 32r 34u 35d 36r 38u 39da 40ra 42ua 43da 45ra 46ua 47da 49ra '
          '50ua 51d 52r 54u 55d 56r 58u 59a 60x',
    'H2': '61d 62u 63r 65dw 66uw 67rw 69da 70ra 72ua 73da 74ra 76ua 77da 78ra 80ua 93a 94x',
    'NPC': '81dw 82da 83rw 84ra 87uw 88ua 89d 90u 91r',
    'EN': '95d 96u 97r 99dw 100uw 101rw 103d 104u 105r 107d 109r 110u 111da 112ra 114ua 115da 116ra '
          '118ua 206a 207w 208a 222w 224rw 225 226r',
    'EN2': '155d 156u 157r 161d 162u 163r 165dw 166uw 167rw 169da 170ua 171ra 173d 174u 175r 177da '
           '178ua 179ra 181da 182ua 183ra 209d 210u 211r 213da 214ua 215ra',
    'EN3': '119d 122u 123da 125ra 126ua 128r 131d 132da 133da 134d 135u 137da 138ra 139ua 141r 143u '
           '145r 146ra 147ua 148ua 150ra 189d 191r 192u 193da 195ra 196ua',
    'ITEM': '228w 230w 233w 234w 235w 236w 237w 238w 250a 251w 254w',
    'TRAP': '249 255 286 287a 288 289a 320r 321d 322dw 324rw 359 360 361r 362r 397 398 399a 400a 419 '
            '420 421a 422a 617 618 525w 526w',
    'SCEN': '338d 339dw 341r 343rw 405 406w 407 408w 425d 426dw 427r 429rw 431d 432dw 433r 435rw 437d '
            '438dw 439r 441rw 510 597r 600r 601r',
    'BLOCK': '267w 268w 269w 271a 272a 273a 275 276 278 530',
    'RAFT': '391w 392w 394w 396',
    'DOOR': '298c 299h 300o 301c 302h 303o 304c 305c 307c 308c 309c 310h 311c 312h 313o 314o 315o 316o 535h',
    'FX': '265p 266e 445p 527e 528p',
}
COLOURS = {'H0': 0x3C6EF0, 'H1': 0x28B446, 'H2': 0xE65AC8, 'NPC': 0xC8A06E, 'EN': 0xD22828,
           'EN2': 0xF0643C, 'EN3': 0x961420, 'ITEM': 0xF5D728, 'TRAP': 0x963CC8, 'SCEN': 0x6E8296,
           'BLOCK': 0x969696, 'RAFT': 0x8C8C82, 'DOOR': 0x8C5523, 'FX': 0xFA8C1E, 'PROJ': 0xF0F0F0,
           'HUD': 0x28E6F0, 'DEAD': 0x505050, 'NEUT': 0x5A646E, 'GREEN': 0x3CB43C}
ANIM_COUNT = 619


def grid(w, h):
    return [[0] * w for _ in range(h)]


def fill(g, x, y, w, h, v):
    for j in range(y, y + h):
        for i in range(x, x + w):
            g[j][i] = v


def disc(n, edge=2, inner=1, ring=False):
    g, c, r = grid(n, n), (n - 1) / 2, n / 2
    for y in range(n):
        for x in range(n):
            d = ((x - c) ** 2 + (y - c) ** 2) ** 0.5
            if d <= r - 0.3:
                g[y][x] = edge if d > r - 1.5 else (0 if ring and d < r - 2.5 else inner)
    return g


def shape(kind, arg=''):  # index grids: 0 transparent, 1 main, 2 dark, 3 light
    if kind == 'body':
        g = grid(12, 12)
        fill(g, 0, 0, 12, 12, 2), fill(g, 1, 1, 10, 10, 1)
        for x, y in ((0, 0), (11, 0), (0, 11), (11, 11)):
            g[y][x] = 0
        box = {'u': (4, 1, 4, 2), 'r': (9, 4, 2, 4), 'd': (4, 9, 4, 2)}.get(arg)
        if box:
            fill(g, *box, 3)
        return g
    if kind == 'diamond':
        g = grid(8, 8)
        for y in range(8):
            for x in range(8):
                d = abs(x - 3.5) + abs(y - 3.5)
                g[y][x] = 0 if d > 4 else 2 if d > 3 else 3 if (x, y) in ((3, 2), (2, 3)) else 1
        return g
    if kind == 'door':  # c closed, h half, o open (16x16)
        g = grid(16, 16)
        side = {'c': 8, 'h': 5, 'o': 2}[arg]
        for x0 in (0, 16 - side):
            fill(g, x0, 0, side, 16, 1)
            for x in range(x0, x0 + side):
                if x % 4 == 3:
                    fill(g, x, 0, 1, 16, 2)
        fill(g, 0, 0, 16, 1, 2), fill(g, 0, 15, 16, 1, 2)
        return g
    if kind == 'crate':
        g = grid(16, 16)
        fill(g, 0, 0, 16, 16, 2), fill(g, 1, 1, 14, 14, 1), fill(g, 1, 1, 14, 1, 3)
        for i in range(2, 14):
            g[i][i] = g[i][15 - i] = 2
        return g
    if kind == 'raft':
        g = grid(16, 16)
        fill(g, 0, 1, 16, 14, 1)
        for y in range(1, 15, 4):
            fill(g, 0, y, 16, 1, 2)
        fill(g, 7, 1, 2, 14, 3)
        return g
    if kind == 'x':
        g = grid(12, 12)
        for i in range(12):
            for j in (i, i + 1):
                if j < 12:
                    g[i][j] = g[i][11 - j] = 1
        return g
    if kind == 'disc':
        return disc(int(arg))
    if kind == 'ring':
        return disc(int(arg), 1, 3, True)
    if kind == 'bracket':
        n = int(arg)
        g = grid(n, n)
        for x0, y0 in ((0, 0), (n - 4, 0), (0, n - 4), (n - 4, n - 4)):
            fill(g, x0, y0 if y0 == 0 else n - 1, 4, 1, 1), fill(g, x0 if x0 == 0 else n - 1, y0, 1, 4, 1)
        return g
    if kind == 'arrow':  # 9x10, tip at the bottom centre
        g = grid(9, 10)
        fill(g, 3, 0, 3, 5, 1)
        for r in range(5):
            fill(g, r, 5 + r, 9 - 2 * r, 1, 3 if r == 4 else 1)
        return g
    if kind == 'bolt':  # arg u / d (vertical 4x10) or r (horizontal 10x4); light tip at the front
        g = grid(10, 4) if arg == 'r' else grid(4, 10)
        if arg == 'r':
            fill(g, 0, 1, 10, 2, 1), fill(g, 8, 0, 2, 4, 3)
        else:
            fill(g, 1, 0, 2, 10, 1), fill(g, 0, 0 if arg == 'u' else 8, 4, 2, 3)
        return g
    if kind == 'chest':
        g = grid(12, 10)
        fill(g, 0, 0, 12, 10, 2), fill(g, 1, 1, 10, 8, 1), fill(g, 0, 4, 12, 1, 2), fill(g, 5, 3, 2, 3, 3)
        return g
    if kind == 'lever':  # arg 0 off (stick left), 1 on (stick right)
        g = grid(12, 12)
        fill(g, 1, 9, 10, 3, 2)
        for i in range(6):
            x = 5 - i if arg == '0' else 6 + i
            g[8 - i][x] = 1
        fill(g, 0 if arg == '0' else 9, 1, 3, 3, 3)
        return g
    if kind == 'plant':
        g = disc(12)
        for x, y in ((4, 3), (7, 5), (3, 7), (8, 8)):
            g[y][x] = 3
        return g
    if kind == 'flame':
        g = grid(6, 10)
        for y in range(10):
            w = min(y // 2 + 1, 3)
            fill(g, 3 - w, y, 2 * w, 1, 1)
        fill(g, 2, 5, 2, 4, 3)
        return g
    if kind == 'exit':
        g = grid(16, 16)
        fill(g, 0, 0, 16, 16, 2), fill(g, 2, 2, 12, 12, 1)
        fill(g, 7, 5, 2, 7, 3)
        for r in range(3):
            fill(g, 7 - r, 4 + r, 2 + 2 * r, 1, 3)
        return g
    if kind == 'plate':
        g = grid(14, 14)
        fill(g, 0, 0, 14, 14, 2), fill(g, 2, 2, 10, 10, 1), fill(g, 5, 5, 4, 4, 3)
        return g
    g = grid(10, 10)  # neutral placeholder: outline with a centre dot
    fill(g, 0, 0, 10, 10, 1), fill(g, 1, 1, 8, 8, 0), fill(g, 4, 4, 2, 2, 1)
    return g


IMAGES, PALETTES, PAL_IDS, IMG_IDS = [], [], {}, {}


def image(kind, arg, cat):  # -> image id in the bank (created on first use)
    key = (kind, arg, cat)
    if key not in IMG_IDS:
        if cat not in PAL_IDS:
            c = COLOURS[cat]
            dark = sum(int((c >> s & 255) * 0.55) << s for s in (16, 8, 0))
            light = sum(int((c >> s & 255) + (255 - (c >> s & 255)) * 0.6) << s for s in (16, 8, 0))
            PAL_IDS[cat] = len(PALETTES)
            PALETTES.append(bytes(4) + b''.join(be('I', 0xFF000000 | v) for v in (c, dark, light)))
        IMG_IDS[key] = len(IMAGES)
        IMAGES.append((shape(kind, arg), PAL_IDS[cat]))
    return IMG_IDS[key]


def spr(kind, arg, cat, x, y):  # one part sprite: (image id, x, y)
    return (image(kind, arg, cat), x, y)


def shifted(sprites, dx, dy):
    return tuple((i, x + dx, y + dy) for i, x, y in sprites)


def actor_anim(cat, mark, style):  # -> list of (sprites, extra ticks)
    if style == 'p' or style == 'e':
        kind, c = ('ring', 'PROJ') if style == 'p' else ('disc', 'FX')
        return [((spr(kind, str(n), c, 8 - n // 2, 8 - n // 2),), 1) for n in (6, 10, 14)]
    if cat == 'DOOR':
        states = {'c': 'c', 'o': 'o', 'h': 'cho'}[style]
        return [((spr('door', s, cat, 0, 0),), 2) for s in states]
    if style == 'x':
        return [((spr('x', '', 'DEAD', 2, 2),), 0)]
    base = {'BLOCK': ('crate', '', 0), 'RAFT': ('raft', '', 0), 'ITEM': ('diamond', '', 4)}.get(cat)
    s = (spr(base[0], base[1], cat, base[2], base[2]),) if base else (spr('body', mark, cat, 2, 2),)
    if style == 'w':
        return [(s, 3), (shifted(s, 0, -1), 3)]
    if style == 'a':
        dx, dy = {'u': (0, -2), 'r': (2, 0), 'd': (0, 2)}.get(mark, (0, -2))
        return [(s, 1), (shifted(s, dx, dy), 2), (s, 1)]
    return [(s, 0)]


def sprites():
    anims = {}
    for cat, ids in ACTORS.items():
        for tok in ids.split():
            n = len(tok.rstrip('urdwaxcohpe'))
            rest = tok[n:]
            mark = rest[0] if rest[:1] in ('u', 'r', 'd') and cat != 'DOOR' else ''
            anims[int(tok[:n])] = actor_anim(cat, mark, rest[len(mark):])
    anims[243] = [((spr('ring', '4', 'PROJ', 6, 6),), 0)]                     # chain link
    for i in (261, 262, 263):                                                  # impact arrow, tip at point
        anims[i] = [((spr('arrow', '', 'HUD', -4, y),), 1) for y in (-22, -18, -14, -10)]
    big, small = spr('bracket', '16', 'HUD', -8, -8), spr('bracket', '12', 'HUD', -6, -6)
    anims[452] = [((big,), 3), ((small,), 3)]                                  # cursor (centred)
    anims[482] = [((small,), 1), ((spr('bracket', '8', 'HUD', -4, -4),), 1)]  # alt cursor
    for i, a in ((520, 'u'), (521, 'r'), (522, 'd')):
        anims[i] = [((spr('bolt', a, 'PROJ', 3 if a == 'r' else 6, 6 if a == 'r' else 3),), 0)]
    anims[523] = [((spr('disc', '6', 'PROJ', 5, 5),), 2), ((spr('disc', '8', 'PROJ', 4, 4),), 2)]
    anims[524] = [((spr('ring', '8', 'PROJ', 4, 4),), 0)]
    anims[531] = [((spr('chest', '', 'ITEM', 2, 4),), 0)]
    anims[532] = [((spr('lever', '0', 'HUD', 2, 2),), 2), ((spr('lever', '1', 'HUD', 2, 2),), 2)]
    anims[533] = [((spr('plant', '', 'GREEN', 2, 2),), 0)]
    anims[534] = [((spr('flame', '', 'FX', 5, 4),), 2), ((spr('flame', '', 'FX', 5, 5),), 2)]
    anims[536] = [((spr('exit', '', 'GREEN', 0, 0),), 5), ((spr('exit', '', 'GREEN', 0, 1),), 5)]
    anims[537] = [((spr('plate', '', 'TRAP', 1, 1),), 0)]
    neutral = [((spr('neutral', '', 'NEUT', 3, 3),), 0)]
    parts, refs = {}, []
    # The renderer anchors actors, links and the special move at the tile centre, and tile objects
    # at the bottom-left corner of their tile; the shapes above are laid out from the top-left.
    centred = (261, 262, 263, 452, 482)
    for a in range(ANIM_COUNT):
        r = []
        dx, dy = (0, 0) if a in centred else (0, -16) if 530 <= a <= 537 else (-8, -8)
        for sprs, ticks in anims.get(a, neutral):
            sprs = shifted(sprs, dx, dy)
            parts.setdefault(sprs, len(parts))
            r.append(parts[sprs] | ticks << 12)
        refs.append(r)
    out = be('ihh', 0, ANIM_COUNT, len(parts))
    out += b''.join(bytes([len(r)]) + b''.join(be('h', x) for x in r) for r in refs)
    for sprs in parts:  # dict keeps insertion order = part index
        out += bytes([len(sprs)]) + b''.join(be('hhh', i, x * 4, y) for i, x, y in sprs)
    write('sprites', out)
    # image bank, flags 1: /i flags 1, N, N+1 offsets into /d0; /p ARGB palettes; /d0 w, h, palette, pixels
    d0, offs = b'', []
    for g, pal in IMAGES:
        offs.append(len(d0))
        d0 += be('hhh', len(g[0]), len(g), pal) + bytes(v for row in g for v in row)
    offs.append(len(d0))
    write('i', be('ih', 1, len(IMAGES)) + b''.join(be('i', o) for o in offs))
    write('p', be('h', len(PALETTES)) + b''.join(be('h', len(p)) + p for p in PALETTES))
    write('d0', d0)


# ---------------------------------------------------------------- text resources
def texts():
    write('com.yi.qu.font.res', bitmap_font())
    img = canvas(8, 8, rgb(0xFFFFFF))
    frame(img, 0, 0, 8, 8, rgb(0x000000))
    p = png(img)  # /font: E=1, one image record, two strings, empty tables, one entry "A" tag 8 = 5
    write('font', be('hB', 1, 1) + be('i', len(p)) + p + utf('') + utf('') + be('hhh', 0, 0, 0)
          + utf('A') + be('hBb', 1, 8, 5))
    write('lang', be('h', 1) + utf('en') + utf('portalURL') + utf('jad:PortalURL')
          + utf('visitDisneyURL') + utf('jad:PortalURL|http://portal.example/visit'))
    progs = (80, 9, 12, 13, 115, 117, 81, 11, 14)
    for i in range(1, 28):  # /s<id>.mid: two short notes each, distinct pitch and instrument
        n = 48 + (i * 5) % 36
        write('s%d.mid' % i, midi([n, n + (4 if i % 2 else -3)], progs[i % len(progs)], 24))


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    startup()
    tiles()
    sprites()
    texts()
    print('%d files, %d bytes in %s' % (len(WRITTEN), sum(n for _, n in WRITTEN), os.path.normpath(OUT)))
