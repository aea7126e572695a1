#!/usr/bin/env python3
"""Writes the level-0 map, src/main/resources/0_0.map, as TileMap.load reads it (standard library only).

Layout, big-endian (DataStream):
  s16 width, s16 height
  width*height x s32 tile word, row by row: low byte = tile sprite index + 1 (0 empty), bits 31-30 = transform;
      bits 8-15 (handler slot) stay 0 here, TileMap.load fills them from the tile handlers below
  width*height x u8  terrain flags: 1 walkers, 2 raft, 4 sight, 8 projectiles, 16 actors with flag 0x2,
      32 walkers; bits 7-6 = the same transform as the tile word (TileMap.surfaceFlags, MapRenderer.captureLayer)
  width*height x s16 tile object: sprite-set frame id + 1, 0 none (only at x, y <= 127)
  u8 actor count, then per actor (ids are the allocation order: the first record is actor 1):
      u8 type, u8 x, u8 y, u8 facing (also homeFacing), u8 team, s16 health,
      u8 speed (baseSpeed = speed), s16 flags, u8 sight_width, u8 calm_depth, u8 alert_depth,
      u8 radius (help), u8 range (leash, 0 none), u8 patrol_kind (0 keep facing .. 4 waypoints),
      u8 waypoint_index (first waypoint), u8 patrol_forward (0 backward), u8 state (AI state),
      s16 countdown, s16 second_countdown, u8 target (record index + 1, 0 none), u8 solid (1: claims its tile, blocks),
      u8 n, n x (s8 x, s8 y) waypoints,
      u8 n, n x (u8 slot, u8 index into Config.actions or 255 none, s8 amount (-1 unlimited)) items,
      u8 n, n x (s32 trigger, s16 script function) handlers (EventManager.allocate, in this order)
  u8 tile handler count, then per handler: u8 x, u8 y, s32 trigger, s16 script function
  u8 selected, u8 slotA, u8 slotB, u8 slotC (record index + 1, 0 none)

Triggers (EventManager.invoke): high 10 bits = event type, low 22 bits = flags, one shared flag bit fires.
  0x10000000 | 1/2/4 : centre of the tile reached by hero type 0/1/2 (tile handlers and actors on the tile)
  0x04000000 | 2/4/8 : used (act key) by hero type 0/1/2 (actors ahead of the hero)
  0x04000001         : the actor's own scripts (seen by a guard, stepped on)

Run: python3 tools/gen_level.py            (writes the file, then reads it back and prints it)
     python3 tools/gen_level.py --check    (only reads it back)
"""
import os
import struct
import sys

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', '0_0.map')

W, H = 24, 16

# Tile sprites (the order of /tiles.png)
FLOOR, WALL, WATER, PLATE, EXIT, GRASS, DOOR_FLOOR, MARKER = range(8)
# Terrain flags per sprite
WALL_FLAGS = 1 | 2 | 4 | 8 | 16 | 32
WATER_FLAGS = 1 | 32
DOOR10_CLOSED = 1            # UnitBehavior.markBlocked: type 10 adds 1
DOOR9_CLOSED = 13            # type 9 adds 13

# Config.actions indices of the hero items, by action kind (src/main/java/Config.java)
ACTION = {1: 1, 2: 2, 3: 3, 4: 4, 5: 5, 6: 6, 8: 15, 9: 9, 10: 16}
NONE = 255

USE_ANY = 0x04000000 | 2 | 4 | 8
SEEN = 0x04000001
REACHED_ANY = 0x10000000 | 1 | 2 | 4

# Script functions (level 0, as tools/gen_script.py writes them into 0.app)
F_DIALOG, F_PICKUP, F_OPEN_DOOR, F_SOUND, F_TARGET, F_EXIT = 1, 2, 3, 4, 5, 6

MAP = [
    # 0         1         2
    # 012345678901234567890123
    "########################",  # 0
    "###########.......#....#",  # 1
    "###########.......#....#",  # 2
    "###########.......#....#",  # 3
    "########:##.......#....#",  # 4   ':' wall with the lever on it
    "#.........#...~~..#....#",  # 5
    "#.........#...~~..#....#",  # 6
    "#.....,...D.......D....#",  # 7   D door floor (door actors at (10,6) and (18,6), facing 1)
    "#.....m...DP......D...E#",  # 8   m marker, P trigger plate, E exit
    "#.........D.......D....#",  # 9
    "#,,.......#.......#....#",  # 10
    "#,,.......#.......#....#",  # 11
    "##########....m...#....#",  # 12
    "##########........#,...#",  # 13
    "##########........#,,..#",  # 14
    "########################",  # 15
]
TILE = {'#': WALL, ':': WALL, '.': FLOOR, '~': WATER, 'D': DOOR_FLOOR, 'P': PLATE, 'E': EXIT, ',': GRASS, 'm': MARKER}
FLAGS = {'#': WALL_FLAGS, ':': WALL_FLAGS, '~': WATER_FLAGS}

# Tile objects: (x, y, sprite-set frame id); MapRenderer draws them at the bottom edge of their tile (row * 16 + 16)
OBJECTS = [(1, 4, 533), (17, 13, 533), (13, 0, 534)]


def actor(type, x, y, facing=0, team=0, health=0, speed=0, flags=0, sight_width=0, calm_depth=0, alert_depth=0,
          radius=0, range_=0, patrol_kind=0, waypoint_index=0, patrol_forward=1, state=0, countdown=0,
          second_countdown=0, target=0, solid=0,
          waypoints=(), items=(), handlers=()):
    return dict(type=type, x=x, y=y, facing=facing, team=team, health=health, speed=speed, flags=flags,
                sight_width=sight_width, calm_depth=calm_depth, alert_depth=alert_depth, radius=radius, range=range_,
                patrol_kind=patrol_kind, waypoint_index=waypoint_index, patrol_forward=patrol_forward, state=state,
                countdown=countdown, second_countdown=second_countdown, target=target,
                solid=solid, waypoints=list(waypoints), items=list(items), handlers=list(handlers))


HERO_TEAM, ENEMY_TEAM = 1, 2
ACTORS = [
    # 1-3 the heroes; items by slot as ScriptBuffer op 20 files them (slot 0: shots, no action)
    actor(0, 3, 8, facing=1, team=HERO_TEAM, health=1000, speed=2, flags=1, solid=1,
          items=[(0, NONE, 3), (1, ACTION[1], -1), (2, ACTION[2], 3), (3, ACTION[3], 2)]),
    actor(1, 2, 9, facing=1, team=HERO_TEAM, health=1000, speed=2, solid=1,
          items=[(1, ACTION[10], -1), (2, ACTION[8], -1), (3, ACTION[4], 5)]),
    actor(2, 2, 7, facing=1, team=HERO_TEAM, health=1000, speed=2, solid=1,
          items=[(0, NONE, 20), (1, ACTION[6], 3), (2, ACTION[5], 3), (3, ACTION[9], 3)]),
    # 4 the door script function 3 opens; 5 the door that opens when someone comes near
    actor(10, 10, 6, facing=1),
    actor(9, 18, 6, facing=1),
    # 6 lever on the wall above (8, 5): using it runs function 3
    actor(14, 8, 4, handlers=[(USE_ANY, F_OPEN_DOOR)]),
    # 7 sniper post: using it runs function 5 (targeting, this actor is the target sprite)
    actor(44, 12, 2, facing=2, solid=1, handlers=[(USE_ANY, F_TARGET)]),
    # 8 the crate hero 1 pushes and pulls
    actor(6, 14, 10, solid=1),
    # 9 a mine of the enemy side
    actor(26, 14, 12, team=ENEMY_TEAM),
    # 10 a pickup: reaching its tile runs function 2
    actor(23, 16, 13, handlers=[(REACHED_ANY, F_PICKUP)]),
    # 11 a guard standing, facing down; seeing a hero runs function 4
    actor(21, 16, 3, facing=2, team=ENEMY_TEAM, health=100, speed=1, flags=2, sight_width=3, calm_depth=5,
          alert_depth=7, radius=4, range_=6, solid=1, handlers=[(SEEN, F_SOUND)]),
    # 12 a soldier patrolling room C by waypoints
    actor(29, 20, 3, facing=2, team=ENEMY_TEAM, health=100, speed=1, flags=2, sight_width=3, calm_depth=5,
          alert_depth=7, radius=4, patrol_kind=4, solid=1, waypoints=[(20, 3), (20, 12), (21, 12), (21, 3)]),
]
TILE_HANDLERS = [(11, 8, REACHED_ANY, F_DIALOG), (22, 8, REACHED_ANY, F_EXIT)]
SELECTED, SLOT_A, SLOT_B, SLOT_C = 1, 1, 2, 3


def build():
    out = bytearray(struct.pack('>hh', W, H))
    assert len(MAP) == H and all(len(r) == W for r in MAP)
    for row in MAP:
        for c in row:
            out += struct.pack('>i', TILE[c] + 1)
    for row in MAP:
        for x, c in enumerate(row):
            # door tiles start closed, as markBlocked leaves them: column 10 the type 10 door, 18 the type 9 door
            flags = (DOOR10_CLOSED if x == 10 else DOOR9_CLOSED) if c == 'D' else FLAGS.get(c, 0)
            out += struct.pack('>B', flags)
    objects = dict(((x, y), f) for x, y, f in OBJECTS)
    for y in range(H):
        for x in range(W):
            out += struct.pack('>h', objects[(x, y)] + 1 if (x, y) in objects else 0)
    out += struct.pack('>B', len(ACTORS))
    for a in ACTORS:
        out += struct.pack('>BBBBBhBhBBBBBBBBBhhBB', a['type'], a['x'], a['y'], a['facing'], a['team'], a['health'],
                           a['speed'], a['flags'], a['sight_width'], a['calm_depth'], a['alert_depth'], a['radius'],
                           a['range'], a['patrol_kind'], a['waypoint_index'], a['patrol_forward'], a['state'],
                           a['countdown'], a['second_countdown'], a['target'],
                           a['solid'])
        out += struct.pack('>B', len(a['waypoints']))
        for x, y in a['waypoints']:
            out += struct.pack('>bb', x, y)
        out += struct.pack('>B', len(a['items']))
        for slot, action, amount in a['items']:
            out += struct.pack('>BBb', slot, action, amount)
        out += struct.pack('>B', len(a['handlers']))
        for trigger, script in a['handlers']:
            out += struct.pack('>ih', trigger, script)
    out += struct.pack('>B', len(TILE_HANDLERS))
    for x, y, trigger, script in TILE_HANDLERS:
        out += struct.pack('>BBih', x, y, trigger, script)
    out += struct.pack('>BBBB', SELECTED, SLOT_A, SLOT_B, SLOT_C)
    return bytes(out)


def read_back(data):
    """Reads the file in the order TileMap.load does and prints it."""
    pos = [0]

    def take(fmt):
        v = struct.unpack_from('>' + fmt, data, pos[0])
        pos[0] += struct.calcsize('>' + fmt)
        return v if len(v) > 1 else v[0]

    w, h = take('hh')
    words = [[take('i') for _ in range(w)] for _ in range(h)]
    flags = [[take('B') for _ in range(w)] for _ in range(h)]
    objs = [[take('h') for _ in range(w)] for _ in range(h)]
    print('%d x %d tiles' % (w, h))
    for y in range(h):
        print('%2d %s  %s' % (y, ''.join('#~PEDm,.'[[WALL, WATER, PLATE, EXIT, DOOR_FLOOR, MARKER, GRASS, FLOOR]
                                                    .index((words[y][x] & 255) - 1)] for x in range(w)),
                                ' '.join('%02x' % f for f in flags[y])))
    print('tile objects:', [(x, y, objs[y][x] - 1) for y in range(h) for x in range(w) if objs[y][x]])
    slot = 1
    for i in range(take('B')):
        (t, x, y, facing, team, health, speed, fl, sight_width, calm_depth, alert_depth, radius, rng, patrol_kind,
         waypoint_index, patrol_forward, state, tx, ty, target, solid) = take('BBBBBhBhBBBBBBBBBhhBB')
        way = [take('bb') for _ in range(take('B'))]
        items = [take('BBb') for _ in range(take('B'))]
        hs = []
        for _ in range(take('B')):
            hs.append((hex(take('i')), take('h'), 'pool %d' % slot))
            slot += 1
        print('actor %2d: type %2d at (%d,%d) facing %d team %d health %d speed %d flags %#x sight %d/%d/%d help %d '
              'leash %d patrol %d state %d solid %d waypoints %s items %s handlers %s'
              % (i + 1, t, x, y, facing, team, health, speed, fl, sight_width, calm_depth, alert_depth, radius, rng,
                 patrol_kind, state, solid, way, items, hs))
    for _ in range(take('B')):
        x, y = take('BB')
        print('tile handler at (%d,%d): trigger %s function %d, pool %d' % (x, y, hex(take('i')), take('h'), slot))
        slot += 1
    print('selected %d, slots %d %d %d' % take('BBBB'))
    assert pos[0] == len(data), 'trailing bytes'


if __name__ == '__main__':
    if '--check' not in sys.argv:
        data = build()
        with open(OUT, 'wb') as f:
            f.write(data)
        print('wrote %s (%d bytes)' % (os.path.normpath(OUT), len(data)))
    with open(OUT, 'rb') as f:
        read_back(f.read())
