#!/usr/bin/env python3
"""Writes levels 0 to 6 as src/main/resources/res/28.bin ... 34.bin, in the layout that
GameSession.loadLevelData reads (big-endian). Run from the project root: python3 tools/levels.py

Places are in tiles as the game sees them (512 world units a tile, after the one-tile shift that
loading adds): x and y of a point, or a cell's index, whose centre is index + 0.5. A room is the
inclusive range of its floor cells; its wall is the outline one cell around it, written
anticlockwise so that every corner gets the wall tile's corner partner (markCorner).
Card indices 0-9 are the true statements (texts 39-48: answer 1 is right), 10-19 the false ones.
"""
import os
import struct

A, C, NA, NB, M = 1, 2, 4, 8, 16  # node bits: armed, disarmed when done, player 1 alone, player 2 alone, once a stay
CORNER = {637: 631, 638: 632, 639: 633}  # wall tile -> corner partner (markCorner's table)
TYPES = {'crate': 304, 'block': 391, 'chest': 392, 'coin': 313, 'gem': 335, 'gold': 338, 'speed': 341,
         'heart': 342, 'card': 386, 'heart2': 393, 'heart3': 395, 'bonus': 415, 'torch': 298, 'sign': 396}
SCORE = {'coin': 10, 'gem': 50, 'gold': 100}
ACTOR_SCORE = [10, 25, 50, 5, 15, 30, 50]


def P(t):  # a place in tiles -> the stored world value (loading adds 512)
    return int(round(t * 512)) - 512


# Script commands: each is (command, args...); a name in args is looked up (node, actor, entity).
def go(scene, p1, p2, facing): return (0, scene, P(p1[0]), P(p1[1]), P(p2[0]), P(p2[1]), facing)
def wait(s): return (1, s)
def retype(ent, kind): return (2, ent, TYPES[kind])
def cards(picks, need, strict=False, done=(), fail=-1):
    ids = [c | (32 if c < 10 else 0) | (64 if i in done else 0) for i, c in enumerate(picks)]
    return (3,) + tuple(ids + [-1] * (6 - len(ids))) + (need | (32 if strict else 0), 0, fail)
def arm(node): return (4, node)
def spawner(x, y, kind, d, n): return (5, P(x), P(y), kind, d, n)
def freeze(): return (6,)
def unfreeze(): return (7,)
def disarm(node): return (8, node)
def chain(node): return (9, node)
def setk(what, idx, v): return (10, what, idx, v)  # what: 0 entity kind, 1 actor state, 5 player state
def end(): return (11,)
def gameover(): return (12,)
def move(what, idx, d, tiles): return (13, what, idx, d, int(tiles * 512))  # d: 0 -y, 1 +x, 2 +y, 3 -x
def pan(x, y): return (14, P(x), P(y))
def attack(actor): return (15, 1, actor)
def pause(): return (16,)
def score(n): return (17, 6, n)
def heal(n): return (17, 7, n)
def say(t): return (18, t, 0, 0, 0)
def ask(q, a1, a2, other): return (19, q, a1, a2, other)
def show(scene, x, y): return (20, scene, P(x), P(y))
def back(): return (21,)
def note(t, icon): return (24, t, icon)
def unlock(node, skip, card): return (25, node, skip, card)
def blackout(t, icon): return (26, t, icon)
def fadeout(): return (27,)
def fadein(): return (28,)


def rect(x0, y0, x1, y1): return ('rect', x0, y0, x1, y1)  # cells x0..x1, y0..y1
def kills(n): return ('kills', n)
def death(actor): return ('death', actor)
def jumped(): return ('jumped',)  # a node only started by command 9, 19 or 3 (a counter that never matches)


def scene(room, wall, music, ents=(), actors=(), spare=0, nodes=()):
    return dict(room=room, wall=wall, music=music, ents=ents, actors=actors, spare=spare, nodes=nodes)


LEVELS = [
    # 0 (450): one room; the start node opens the first card round with its hints; two kills
    # arm the exit in the far corner.
    dict(start=((3.5, 3.5), (3.5, 5.5), 1), boss='b0', scenes=[scene(
        (2, 2, 9, 7), 637, 24,
        ents=[(6.5, 2.5, 'gold'), (6.5, 7.5, 'gold'), (2.5, 7.5, 'gem'), (9.5, 2.5, 'gem'), (5.5, 4.5, 'coin'),
              (5.5, 5.5, 'coin'), (5.5, 6.5, 'coin'), (4.5, 7.5, 'heart'), (2.5, 2.5, 'card'), (7.5, 5.5, 'crate')],
        actors=[(3, 8.5, 3.5, 3, 4), (3, 8.5, 6.5, 3, 4), ('b0', 0, 9.5, 5.5, 3, 4)],
        nodes=[('start', A | C | NA | M, rect(2, 2, 4, 7), [cards([0, 10, 1], 3)]),
               ('k0', A | C, kills(2), [arm('exit')]),
               ('exit', C | NA, rect(9, 7, 9, 7), [end()])])]),
    # 1 (1300): a row of blocks splits the room; both players standing still 2 s on the plate open
    # the gate and start a spawner; the boss's death (or five kills) arms a strict card round,
    # which arms the exit.
    dict(start=((3.5, 4.5), (3.5, 6.5), 1), boss='b1', scenes=[scene(
        (2, 2, 12, 8), 638, 25,
        ents=[(7.5, y + 0.5, 'block') for y in (2, 3, 4, 6, 7, 8)] + [('gate', 7.5, 5.5, 'block'),
              (2.5, 8.5, 'gold'), (5.5, 2.5, 'gem'), (5.5, 8.5, 'speed'), (4.5, 6.5, 'coin'), (8.5, 2.5, 'gold'),
              (8.5, 8.5, 'gold'), (12.5, 6.5, 'gold'), (10.5, 5.5, 'gold'), (9.5, 8.5, 'gem'), (8.5, 5.5, 'bonus'),
              (11.5, 5.5, 'coin'), (6.5, 5.5, 'heart2'), (6.5, 2.5, 'gold'), (2.5, 5.5, 'gem')],
        actors=[(0, 10.5, 3.5, 3, 4), (0, 10.5, 7.5, 3, 4), (1, 11.5, 2.5, 3, 4), (2, 11.5, 8.5, 3, 4),
                (4, 12.5, 5.5, 3, 4), ('b1', 1, 12.5, 3.5, 3, 4)], spare=2,
        nodes=[('plate', A | C, rect(2, 2, 4, 3), [wait(2), setk(0, 'gate', 5), spawner(11.5, 5.5, 0, 3, 3)]),
               ('d1', A | C, death('b1'), [arm('quiz')]),
               ('k1', A | C, kills(5), [arm('quiz')]),
               ('quiz', C | NA | M, rect(11, 7, 12, 8), [cards([2, 3, 11, 12], 4, strict=True), score(100), say(77),
                                                         arm('exit')]),
               ('exit', C | NA, rect(12, 2, 12, 2), [end()])])]),
    # 2 (2400): two halls. A look ahead shows the boss in hall 2 (camera pan, scene view, scripted
    # walk), then wakes hall 1's actors; two kills open the door (fade, scene change, fade);
    # hall 2's actors wake as player 1 walks in, and three kills there give a bonus and arm the exit.
    dict(start=((3.5, 3.5), (3.5, 5.5), 1), boss='b2', scenes=[
        scene((2, 2, 9, 7), 637, 26,
              ents=[(2.5, 7.5, 'gold'), (5.5, 2.5, 'gold'), (5.5, 7.5, 'gold'), (7.5, 4.5, 'gold'), (6.5, 5.5, 'gold'),
                    (4.5, 2.5, 'gold'), (8.5, 7.5, 'gold'), (6.5, 2.5, 'gem'), (6.5, 7.5, 'gem'), (4.5, 5.5, 'heart2'),
                    (2.5, 2.5, 'torch')],
              actors=[('a0', 0, 8.5, 3.5, 3, 7), ('a1', 1, 8.5, 6.5, 3, 7), ('a2', 4, 9.5, 4.5, 3, 7)],
              nodes=[('look', A | C | NA, rect(2, 2, 4, 7),
                      [freeze(), pan(8.5, 4.5), pause(), show(1, 7.5, 4.5), pause(), move(1, 'b2', 3, 2), pause(),
                       setk(1, 'b2', 7), back(), setk(1, 'a0', 4), setk(1, 'a1', 4), setk(1, 'a2', 4), unfreeze()]),
                     ('quiz0', A | C | NA | M, rect(9, 7, 9, 7), [cards([4, 5, 13, 14, 6], 5)]),
                     ('k2', A | C, kills(2), [arm('door')]),
                     ('door', C | NA, rect(9, 2, 9, 2), [fadeout(), go(1, (2.5, 3.5), (2.5, 5.5), 1), fadein(),
                                                        unfreeze()])]),
        scene((2, 2, 9, 7), 639, 27,
              ents=[(5.5, 2.5, 'gold'), (5.5, 7.5, 'gold'), (7.5, 5.5, 'gold'), (9.5, 7.5, 'gold'), (6.5, 4.5, 'gold'),
                    (7.5, 2.5, 'gold'), (3.5, 7.5, 'gold'), (4.5, 2.5, 'gem'), (4.5, 7.5, 'gem'), (6.5, 6.5, 'heart3')],
              actors=[('b2', 1, 8.5, 4.5, 3, 7), ('c1', 3, 8.5, 2.5, 3, 7), ('c2', 3, 8.5, 7.5, 3, 7),
                      ('c3', 0, 9.5, 6.5, 3, 7)],
              nodes=[('arena', A | C | NA, rect(4, 2, 5, 7), [setk(1, 'b2', 4), setk(1, 'c1', 4), setk(1, 'c2', 4),
                                                              setk(1, 'c3', 4)]),
                     ('quiz1', A | C | NA | M, rect(2, 7, 2, 7), [cards([7, 8, 15, 16, 9, 17], 6)]),
                     ('k3', A | C, kills(3), [score(300), say(77), arm('exit')]),
                     ('exit', C | NA, rect(9, 2, 9, 2), [end()])])]),
    # 3 (1300): a reward question by a chest (health, or the chest turns into a speed pickup); a
    # plate walks player 1 and slides a crate (chained node); a guard steps out, attacks and
    # wakes the others; its death (or four kills) unlocks two solved cards of the card round, which
    # arms the exit.
    dict(start=((3.5, 5.5), (2.5, 7.5), 1), boss='guard', scenes=[scene(
        (2, 2, 10, 8), 638, 25,
        ents=[('crate', 5.5, 3.5, 'crate'), ('chest', 2.5, 2.5, 'chest'), (2.5, 8.5, 'gold'), (4.5, 8.5, 'gold'),
              (8.5, 2.5, 'gold'), (8.5, 8.5, 'gold'), (10.5, 4.5, 'gold'), (10.5, 6.5, 'gold'), (6.5, 4.5, 'gold'),
              (7.5, 7.5, 'gold'), (7.5, 2.5, 'gem'), (3.5, 8.5, 'gem'), (6.5, 6.5, 'gem'), (4.5, 4.5, 'coin'),
              (8.5, 5.5, 'coin'), (9.5, 3.5, 'coin'), (3.5, 3.5, 'heart2')],
        actors=[('guard', 1, 9.5, 5.5, 3, 7), ('g1', 0, 9.5, 2.5, 3, 7), ('g2', 0, 9.5, 8.5, 3, 7),
                ('g3', 3, 10.5, 7.5, 3, 7), ('g4', 3, 10.5, 3.5, 3, 7)],
        nodes=[('ask', A | C | NA | M, rect(3, 2, 3, 2), [ask(77, 75, 78, 'speedup'), heal(30), note(75, 342)]),
               ('speedup', C, jumped(), [disarm('ask'), retype('chest', 'speed'), note(78, 341)]),
               ('plate', A | C | NA, rect(4, 6, 4, 6), [freeze(), move(5, 0, 1, 1), chain('slide')]),
               ('slide', C, jumped(), [move(0, 'crate', 2, 2), unfreeze()]),
               ('wake', A | C | NA, rect(7, 4, 7, 6), [freeze(), move(1, 'guard', 3, 1), attack('guard'), setk(1, 'g1', 4),
                                                   setk(1, 'g2', 4), setk(1, 'g3', 4), setk(1, 'g4', 4), unfreeze()]),
               ('d3', A | C, death('guard'), [unlock('quiz', 0, 2), unlock('quiz', 0, 3), arm('quiz'),
                                              note(76, 386)]),
               ('k3', A | C, kills(4), [unlock('quiz', 0, 2), unlock('quiz', 0, 3), arm('quiz')]),
               ('quiz', C | NA | M, rect(9, 8, 9, 8), [cards([0, 1, 10, 11], 4, done=(2, 3)), arm('exit')]),
               ('exit', C | NA, rect(10, 2, 10, 2), [end()])])]),
    # 4 (800): a black-screen note opens; a row of blocks keeps player 1 out until player 2
    # alone steps on the plate; the actors wake past the gate; a pit in the far corner ends the
    # game, and is armed again once player 1 is back on the start side; the boss's death (or
    # three kills) arms the card round, which arms the exit.
    dict(start=((3.5, 4.5), (3.5, 6.5), 1), boss='b4', scenes=[scene(
        (2, 2, 10, 8), 637, 27,
        ents=[(6.5, y + 0.5, 'block') for y in (2, 3, 4, 6, 7, 8)] + [('gate', 6.5, 5.5, 'block'),
              (10.5, 2.5, 'torch'), (9.5, 2.5, 'sign'), (2.5, 2.5, 'gold'), (8.5, 8.5, 'gold'), (10.5, 5.5, 'gold'),
              (7.5, 2.5, 'gold'), (3.5, 2.5, 'gold'), (8.5, 4.5, 'gem'), (5.5, 8.5, 'gem'), (4.5, 2.5, 'card'), (5.5, 5.5, 'heart')],
        actors=[('e1', 4, 9.5, 3.5, 3, 7), ('e2', 3, 9.5, 7.5, 3, 7), ('e3', 3, 10.5, 6.5, 3, 7),
                ('b4', 0, 9.5, 5.5, 3, 7)],
        nodes=[('intro', A | C | NA, rect(2, 2, 5, 8), [blackout(76, 386), unfreeze()]),
               ('plate2', A | C | NB, rect(2, 8, 2, 8), [setk(0, 'gate', 5)]),
               ('pit', A | NA | M, rect(10, 2, 10, 2), [gameover()]),
               ('quiz', C | NA | M, rect(7, 8, 7, 8), [cards([0, 1, 2, 10, 11, 12], 6), arm('exit')]),
               ('arena', A | C | NA, rect(7, 2, 7, 8), [setk(1, 'e1', 4), setk(1, 'e2', 4), setk(1, 'e3', 4),
                                                         setk(1, 'b4', 4)]),
               ('d4', A | C, death('b4'), [arm('quiz')]),
               ('k4', A | C, kills(3), [arm('quiz')]),
               ('exit', C | NA, rect(10, 8, 10, 8), [end()]),
               ('away', A | NA | M, rect(2, 2, 5, 8), [arm('pit')])])]),
    # 5 (450): a small hall with a boss and two guards; a card round; two kills arm the exit.
    dict(start=((3.5, 4.5), (2.5, 6.5), 1), boss='b5', scenes=[scene(
        (2, 2, 8, 7), 639, 26,
        ents=[(5.5, 2.5, 'gold'), (5.5, 7.5, 'gem'), (4.5, 7.5, 'coin'), (6.5, 7.5, 'coin'), (3.5, 2.5, 'heart')],
        actors=[('b5', 1, 7.5, 4.5, 3, 4), (0, 7.5, 2.5, 3, 4), (0, 7.5, 7.5, 3, 4)],
        nodes=[('quiz', A | C | NA | M, rect(2, 2, 2, 2), [cards([3, 4, 14], 3)]),
               ('k5', A | C, kills(2), [arm('exit')]),
               ('exit', C | NA, rect(8, 7, 8, 7), [end()])])]),
    # 6 (bonus): a black-screen note, pickups, three weak actors; the card round arms the exit.
    dict(start=((3.5, 3.5), (3.5, 5.5), 1), boss=None, scenes=[scene(
        (2, 2, 8, 6), 638, 24,
        ents=[(5.5, 2.5, 'gold'), (5.5, 6.5, 'gold'), (6.5, 4.5, 'gem'), (4.5, 4.5, 'coin'), (7.5, 2.5, 'coin'),
              (7.5, 6.5, 'coin'), (8.5, 4.5, 'bonus')],
        actors=[(3, 8.5, 2.5, 3, 4), (3, 8.5, 6.5, 3, 4), (3, 7.5, 4.5, 3, 4)],
        nodes=[('intro', A | C | NA, rect(2, 2, 4, 6), [blackout(77, 415), unfreeze()]),
               ('quiz', A | C | NA | M, rect(2, 6, 2, 6), [cards([5, 6, 15, 16], 2), arm('exit')]),
               ('exit', C | NA, rect(8, 6, 8, 6), [end()])])]),
]
TARGETS = [450, 1300, 2400, 1300, 800, 450, 0]


def build(level):
    names = {}  # entity, actor and node names -> global index
    counts = [0, 0, 0]
    for sc in level['scenes']:
        for key, items in enumerate((sc['ents'], sc['actors'], sc['nodes'])):
            for item in items:
                if isinstance(item[0], str):
                    names[item[0]] = counts[key]
                counts[key] += 1
        counts[1] += sc['spare']
    look = lambda v: names[v] if isinstance(v, str) else v
    out = bytearray()
    w = lambda fmt, *v: out.extend(struct.pack('>' + fmt, *v))
    scenes = level['scenes']
    w('bhhhbhih', len(scenes), counts[0], counts[1], 4 * len(scenes), 0, counts[2], 1,
      look(level['boss']) if level['boss'] else -1)
    (p1, p2, facing) = level['start']
    w('hhhhb', P(p1[0]), P(p1[1]), P(p2[0]), P(p2[1]), facing)
    for number, sc in enumerate(scenes):
        w('ibbh', 1000 + number, number, sc['music'], -1)
        w('h', len(sc['ents']))
        for e in sc['ents']:
            e = e[1:] if isinstance(e[0], str) else e
            w('hhhb', P(e[0]), P(e[1]), TYPES[e[2]], 4)
        w('h', len(sc['actors']) + sc['spare'])
        for a in sc['actors']:
            a = a[1:] if isinstance(a[0], str) else a
            w('bhhbb', a[0], P(a[1]), P(a[2]), a[3], a[4])
        if sc['spare']:
            w('b', 7)  # kind 7 ends the list: the rest are free slots for a spawner
        w('b', 0)  # no spawn records
        x0, y0, x1, y1 = sc['room']
        left, right, top, bottom = x0 - 1, x1 + 2, y0 - 1, y1 + 2  # wall ring just outside the floor
        w('hbb', 4, left - 1, top - 1)
        for (x, y) in ((left, bottom), (right, bottom), (right, top), (left, top)):  # down, right, up, left
            w('bbh', x - 1, y - 1, sc['wall'])
        w('h', len(sc['nodes']))
        for (_, bits, test, script) in sc['nodes']:
            if test[0] == 'rect':
                w('bhhhh', bits, P(test[1]), P(test[2]), P(test[3] + 1), P(test[4] + 1))
            else:  # a counter node: kills in this scene (y 1), one actor's death (y 0), or none (y 2)
                kind = {'kills': 1, 'death': 0, 'jumped': 2}[test[0]]
                w('bhhhh', bits, -512, 0, kind, look(test[1]) if len(test) > 1 else 0)
            w('b', len(script))
            for cmd in script:
                w('b', cmd[0])
                for arg in cmd[1:]:
                    w('h', look(arg))
    return bytes(out)


def obtainable(level):
    """Points a level can give: pickups, kills (the boss ten times), card rounds, script bonuses
    and spawner revivals."""
    total = 0
    for sc in level['scenes']:
        total += sum(SCORE.get(e[-1], 0) for e in sc['ents'])
        for a in sc['actors']:
            total += ACTOR_SCORE[a[1] if isinstance(a[0], str) else a[0]] * (10 if a[0] == level['boss'] else 1)
        for node in sc['nodes']:
            for cmd in node[3]:
                if cmd[0] == 3:
                    total += 50 * (cmd[7] & 7)
                elif cmd[:2] == (17, 6):
                    total += cmd[2]
                elif cmd[0] == 5:
                    total += ACTOR_SCORE[cmd[3]] * cmd[5]
    return total


if __name__ == '__main__':
    root = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')
    for n, level in enumerate(LEVELS):
        data = build(level)
        with open(os.path.join(root, '%d.bin' % (28 + n)), 'wb') as f:
            f.write(data)
        print('level %d: %d bytes, up to %d points (target %d)' % (n, len(data), obtainable(level), TARGETS[n]))
