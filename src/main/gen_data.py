#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: the tables DataTable reads, map.bin,
the animation sets (sprite2), the level's actors and a silent sound. Art is placeholder:
each sheet is one single-colour PNG. Run: python3 src/main/gen_data.py"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "resources")


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def table(header, entries):
    """entries: (name, type, rows); rows[row][col] is a list of values."""
    fmt = {"int": ">i", "short": ">h", "byte": ">b"}
    out = utf(header) + struct.pack(">b", len(entries))
    for name, kind, rows in entries:
        out += utf(name) + utf(kind) + struct.pack(">h", len(rows))
        for row in rows:
            out += struct.pack(">h", len(row))
        out += struct.pack(">h", 0)
        for row in rows:
            for cell in row:
                out += struct.pack(">h", len(cell))
                for v in cell:
                    out += utf(v) if kind == "string" else struct.pack(fmt[kind], v)
    return out


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def sheet(w, h, rgb, frames=None):
    """SpriteSheet.read's plain form; frames are (w, h, x, y) regions of the one image."""
    frames = frames or [(w, h, 0, 0)]
    image = png(w, h, rgb)
    out = struct.pack(">bh", 0, len(frames))
    out += b"".join(struct.pack(">hh", f[0], f[1]) for f in frames)
    out += b"".join(struct.pack(">hh", f[2], f[3]) for f in frames)
    return out + struct.pack(">bhi", 1, 0, len(image)) + image


def sprite2(sheet_bytes, anims):
    """anims: (loop, frames), each frame (sheet frame, x, y, duration, type, value, level)."""
    out = sheet_bytes + struct.pack(">b", len(anims))
    for loop, frames in anims:
        out += struct.pack(">bb", loop, len(frames))
        for f in frames:
            out += struct.pack(">7h", *f)
    return out


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def rows(*cells):
    return [list(c) if isinstance(c, (list, tuple)) else [c] for c in cells]


# ---- tables -------------------------------------------------------------------------------
def props(count, given):
    return [given.get(i, [0]) for i in range(count)]


goods = {0: ("回春丹", "恢复100点生命", {4: [2, 100], 5: [7], 6: [3]}),
         1: ("回灵丹", "恢复50点法力", {4: [3, 50], 5: [7], 6: [3]}),
         2: ("大还丹", "全体恢复一半生命", {4: [2, 32767, 50], 5: [7], 6: [4]}),
         3: ("还魂丹", "复活并恢复三成生命", {4: [1, 2, 32767, 30], 5: [7], 6: [3]}),
         4: ("精铁", "锻造用的材料", {8: [1]}),
         65: ("金币", "可用于秒杀敌人", {})}
goods_rows = [goods.get(i, ("杂物%d" % i, "无用之物", {})) for i in range(66)]
write("goods", table("goods", [
    ("goods_name", "string", [rows(g[0], g[1]) for g in goods_rows]),
    ("goods_property", "int", [props(13, g[2]) for g in goods_rows])]))

equips = [("布衣", "防御+5", {1: [5], 7: [1]}),
          ("护身符", "生命+20", {2: [20], 7: [4]}),
          ("玉佩", "法力+10", {3: [10], 7: [4]}),
          ("疾风靴", "闪避+10%", {4: [100], 7: [5]})]
write("equip", table("equip", [
    ("equip_name", "string", [rows(e[0], e[1]) for e in equips]),
    ("equip_property", "int", [props(11, e[2]) for e in equips])]))

write("forging", table("forging", [
    ("forging_name", "string", [rows("锻造%d" % i, "强化%d" % i) for i in range(27)]),
    ("forging_property", "int", [[[i % 9 + lv, 1, 2, 3, 10, 5] for lv in range(4)] for i in range(27)])]))

write("dropGoods", table("dropGoods", [
    ("dropGoods_property", "int", [[[0, 50, 1, 30]], [[3, 20, 65, 30]]])]))

write("mission", table("mission", [
    ("mission_name", "string", [rows("寻找药草", "采集五株药草"), rows("击退野狼", "击退山中野狼")]),
    ("mission_property", "int", [props(5, {0: [5], 1: [0], 2: [100]}), props(5, {0: [1], 1: [8], 2: [200]})])]))

# skill properties: 0 power (32767: percent in [0][1]; <= 0 support), 2 HP cost, 3 MP cost,
# 4 option codes, 5 action animation, 6 kind, 9 element, 10 effects, 11 status, 12 status chance,
# 13 status turns, 14 tier
NO_FX = [-1] * 6


def skill(name, text, power, mp, kind, element, tier, action=6, fx=(2, 1, 3), codes=(0,), status=(0, 0, 0)):
    p = {0: [power], 3: [mp], 4: list(codes), 5: [action], 6: [kind], 9: [element],
         10: (list(fx) + NO_FX)[:6], 11: [status[0]], 12: [status[1]], 13: [status[2]], 14: [tier]}
    return (name, text, p)


ELEMENTS = ["金", "木", "水", "火", "土"]
skills = [skill("普通攻击", "攻击一个敌人", 30, 0, 1, -1, 0, action=4, fx=(0, 1)),
          skill("火球术", "火焰伤害，附带火属性", 30, 10, 1, 0, 1, status=(1, 50, 2)),
          skill("冰锥术", "冰冻伤害，附带冰属性", 25, 10, 1, 1, 1, status=(2, 50, 2)),
          skill("雷击", "全体雷击，附带雷属性", 20, 15, 2, 2, 1, status=(3, 30, 1)),
          skill("毒雾", "全体毒雾，附带毒属性", 15, 12, 2, 3, 1, status=(4, 80, 3)),
          skill("治愈术", "恢复一名同伴80点生命", 0, 8, 3, 4, 1, codes=(2, 80)),
          skill("复活术", "复活一名同伴", 0, 20, 3, 4, 2, codes=(1, 2, 32767, 50))]
for e in range(5):
    for t in range(2, 5):
        skills.append(skill("%s诀%d" % (ELEMENTS[e], t), "%s系第%d层功法" % (ELEMENTS[e], t), 20 * t, 5 * t, 1, e, t))
skills += [skill("撕咬", "撕咬一名敌人", 15, 0, 1, -1, 0, action=4, fx=(0, 1)),
           skill("毒牙", "带毒的撕咬", 10, 0, 1, -1, 0, action=4, fx=(0, 1), status=(4, 50, 3)),
           skill("横扫", "攻击全体敌人", 8, 0, 2, -1, 0, action=4, fx=(0, 1))]
write("skill", table("skill", [
    ("skill_name", "string", [rows(s[0], s[1]) for s in skills]),
    ("skill_property", "int", [props(16, s[2]) for s in skills])]))


def levelup(role):
    # columns: 0 attack, 1 defense, 2 HP, 3 MP, 5 experience to pass the level, 7 critical, 8 dodge
    out = []
    for lv in range(61):
        exp = 10 * lv * lv if lv < 60 else 2 ** 31 - 1
        out.append(rows(20 + 3 * lv + role, 5 + 2 * lv, 100 + 20 * lv, 30 + 5 * lv, 0, exp, 0, 50 + lv, 30 + lv))
    return out


# role properties: 5 weapon skill, 6 starting skills, 7 starting level, 8 starting accessories
role_props = [props(9, {5: [0], 6: [1, 5], 7: [1], 8: [0]}),
              props(9, {5: [0], 6: [2, 6], 7: [1], 8: [1]}),
              props(9, {5: [0], 6: [3, 4], 7: [1], 8: [2]})]
write("role", table("role", [
    ("role_name", "string", [rows("封千寒"), rows("上官月"), rows("秦师师")]),
    ("role_property", "int", role_props),
    ("role_levelup_0", "int", levelup(0)),
    ("role_levelup_1", "int", levelup(1)),
    ("role_levelup_2", "int", levelup(2))]))

write("shop", table("shop", [
    ("shop_data", "int", [[[0, 1, -1, 2], [0, 1]]]),
    ("shop_name", "string", [rows("杂货铺")])]))

write("charge", table("charge", [
    ("prompt", "string", [rows("开启新的篇章需发送短信[count]条，每条[price]元，共[total]元。&已发送[send]条。"),
                          rows("购买金币需发送短信[count]条，每条[price]元，共[total]元。&已发送[send]条。"),
                          rows("购买还魂丹需发送短信[count]条，每条[price]元，共[total]元。&已发送[send]条。")]),
    ("data", "short", [[[1, 2, 1]], [[2, 4, 2]], [[3, 2, 2]]])]))

# layouts: rows {id, x, y, w, h}. 0: battle slots 0..5, the spot before each slot 6..11, the
# middle 12. 1: UI boxes 0 command menu, 1 list, 2 lower bar, 3 panel, 4 message, 31 target info.
slots = [(250, 80), (275, 125), (250, 170), (70, 80), (45, 125), (70, 170)]
battle = [[i, x, y, 0, 0] for i, (x, y) in enumerate(slots)]
battle += [[6 + i, x - 40 if i < 3 else x + 40, y + 6, 0, 0] for i, (x, y) in enumerate(slots)]
battle += [[12, 160, 120, 0, 0]]
ui = [[i, 0, 0, 0, 0] for i in range(32)]
ui[0] = [0, 120, 4, 80, 88]
ui[1] = [1, 100, 4, 150, 150]
ui[2] = [2, 0, 196, 320, 44]
ui[3] = [3, 50, 40, 220, 150]
ui[4] = [4, 50, 100, 220, 22]
ui[31] = [31, 20, 4, 280, 20]
write("layout", table("layout", [("layout_rect", "int", [[r for r in battle], [r for r in ui]])]))

# ---- animation sets ------------------------------------------------------------------------
def still(x, y, dur=4, loop=1, n=1):
    return (loop, [(0, x, y, dur, 0, 0, 0)] * n)


def action(x, y, script):
    """script: (duration, type, value, level) a frame."""
    return (0, [(0, x, y, d, t, v, l) for d, t, v, l in script])


ATTACK = [(1, 5, 0, 0), (1, 3, 0, 0), (1, 10, 0, 0), (2, 1, 0, 5), (2, 6, 0, 1), (6, 8, 0, 0), (1, 9, 0, 0),
          (1, 4, 0, 0), (2, 0, 0, 0)]
CAST = [(2, 5, 0, 0), (2, 1, 0, 5), (2, 6, 0, 0), (2, 7, 3, 0), (4, 0, 4, 0)]
USE = [(2, 5, 0, 1), (2, 1, 0, 5), (2, 6, 0, 1), (2, 0, 0, 0)]


def fighter(rgb):
    return sprite2(sheet(24, 32, rgb), [
        still(-12, -32), still(-12, -32, 2, 1, 2), still(-12, -32, 2, 1, 2), still(-12, -32, 4, 0, 2),
        action(-12, -32, ATTACK), still(-12, -32, 2, 0, 3), action(-12, -32, CAST), action(-12, -32, USE)])


effects = [(0, [(1, 0, 0, 40, 0, 0, 0)]),                   # 0 holds an attack for 40 ticks
           (0, [(0, -8, -24, 2, 0, 0, 0)] * 3),              # 1 spark
           (0, [(1, 0, 0, 20, 0, 0, 0)]),                    # 2 aura
           (0, [(0, -8, -8, 3, 0, 0, 0)] * 2)]               # 3 on the screen
effects += [(0, [(0, -8, -24, 2, 0, 0, 0)] * 3)] * 32         # 4..35, 35 the coin kill
sets = [sprite2(sheet(16, 24, (40, 80, 220)), [still(-8, -24), still(-8, -24), still(-8, -24),
                                               still(-8, -24, 3, 1, 2), still(-8, -24, 3, 1, 2), still(-8, -24, 3, 1, 2)]),
        sprite2(sheet(16, 24, (200, 40, 40)), [still(-8, -24, 2, 0, 4), still(-8, -24, 3, 1, 2), still(-8, -24, 3, 1, 2),
                                               still(-8, -24, 3, 1, 2), still(-8, -24, 2, 0, 1)]),
        sprite2(sheet(16, 32, (20, 100, 30)), [still(-8, -32, 10)]),
        fighter((60, 90, 230)),
        fighter((190, 50, 50)),
        sprite2(sheet(16, 16, (250, 220, 60), [(16, 16, 0, 0), (1, 1, 0, 0)]), effects),
        sprite2(sheet(8, 8, (240, 240, 240)), [still(0, -40, 1)] * 10),
        sprite2(sheet(320, 196, (40, 60, 40)), [still(-160, -120, 10)])]
write("sprite2", struct.pack(">b", len(sets)) + b"".join(sets))

# ---- map.bin: one level, one tile set, one animation set, then the sheets -----------------
W, H = 40, 30
RX, RY = 20, 15  # the room's corner tile: its region's centred view stays inside the level
tiles = [0] * (W * H)
layer1 = [-1] * (W * H)
walls = [0] * (W * H)
for y in range(H):
    for x in range(W):
        i = y * W + x
        room = RX <= x and RY <= y
        wall = x in (0, W - 1) or y in (0, H - 1) or (y == 10 and 5 <= x <= 15)
        wall = wall or (room and (x == RX or y == RY) and not (x == RX and y in (22, 23)))
        tiles[i] = 1 if wall else 2 if room else 0
        walls[i] = 1 if wall else 0
for x, y in ((8, 5), (12, 14), (16, 24), (30, 6)):
    layer1[y * W + x] = 0
level = struct.pack(">BBbbbb", W, H, 16, 16, 0, 0) + bytes(tiles) + bytes(b & 0xff for b in layer1) + bytes(walls)
# tile set: sheets used by tiles; pairs (sheet, frame); a pair and transform per tile id
tileset = struct.pack(">b", 3) + struct.pack(">hhh", 0, 1, 3) + struct.pack(">hhh", 0, 0, 0)
tileset += struct.pack(">B", 3) + bytes([0, 0, 1, 0, 3, 0]) + struct.pack(">B", 3) + bytes([0, 0, 1, 0, 2, 0])
# animation set: sheets used; pairs (sheet, frame); frames of 4-byte rects (pair, transform, x, y)
animset = struct.pack(">b", 1) + struct.pack(">h", 2) + struct.pack(">h", 0)
animset += struct.pack(">b", 1) + bytes([2, 0]) + struct.pack(">bb", 1, 1) + bytes([0, 0, 4, 4])
sheets = [sheet(16, 16, (70, 140, 60)), sheet(16, 16, (110, 110, 120)), sheet(8, 8, (240, 200, 40)),
          sheet(16, 16, (150, 110, 70))]
offsets = [0]
for s in sheets:
    offsets.append(offsets[-1] + len(s))


def section(record):
    return struct.pack(">b", 1) + struct.pack(">ii", 0, len(record)) + record


mapbin = struct.pack(">bi", 0, 0) + section(level) + section(tileset) + section(animset)
mapbin += b"".join(struct.pack(">i", o) for o in offsets) + b"".join(sheets)
write("map.bin", mapbin)

# ---- the level's actors: base attrs 0..15 (see Actor), then each class's own from 16; a Camera
# region takes its flags from 15 (top, bottom, left, right), then its enter and leave sounds -----
def base(kind, anim_set, flags, anim, x, y, bounds=(0, 0, 0, 0), facing=0, depth=1):
    return [kind, anim_set, flags, 0, 0, depth, 0, anim, x, y] + list(bounds) + [0, facing]


def hero(anim_set, facing, speed, role, hp, attack, defense, items, weapon, exp, gold, drops, scale):
    a = base(4, anim_set, 0, 0, 0, 0, facing=facing, depth=0)
    a += [0, speed, role, hp, 0, attack, defense]
    for skill_id, weight in (items + [(-1, 0)] * 4)[:4]:
        a += [skill_id, weight]
    return a + [weapon, 0, exp, gold, drops[0], drops[1], scale]


def battle(flee_rule, players, enemies, backdrop):
    a = base(5, -1, 0, 0, 0, 0)
    a += [flee_rule, players[0], enemies[0], players[1], enemies[1], players[2], enemies[2]]
    return a + [0, 61, 1, 2, 1, 0, backdrop]


actors = [base(0, 0, 24, 2, 120, 120, (-8, -20, 8, 0), 3) + [0],                      # 0 player
          base(3, 2, 16, 0, 200, 96),                                                 # 1 tree
          base(2, -1, 8, 0, 336, 256, (0, 0, 288, 208), 1) + [1, 1, 1, 0, 0, 0, 0],  # 2 room
          base(1, 1, 8, 0, 320, 120, (-48, -48, 48, 48)) + [50, 4, 3, 5, 1, 4, 0, 5, 0],  # 3 enemy
          battle(0, (6, -1, -1), (7, 8, -1), 9),                                       # 4
          battle(1, (6, -1, -1), (8, -1, -1), 9),                                      # 5 no flight
          hero(3, 0, 10, 0, 100, 20, 5, [], 0, 0, 0, (-1, -1), 0),                     # 6 party
          hero(4, 1, 8, -1, 40, 12, 3, [(22, 3), (23, 1)], 22, 15, 30, (0, 1), 1),     # 7 slime
          hero(4, 1, 12, -1, 50, 15, 4, [(22, 2), (24, 1)], 22, 25, 50, (1, -1), 1),   # 8 wolf
          base(3, 7, 0, 0, 0, 0)]                                                     # 9 backdrop
write("actors", struct.pack(">h", len(actors)) + b"".join(struct.pack(">h%dh" % len(a), len(a), *a) for a in actors))

# ---- a silent sound ------------------------------------------------------------------------
samples = b"\x80" * 800
write("sound0.wav", b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVEfmt "
      + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8) + b"data" + struct.pack("<I", len(samples)) + samples)
