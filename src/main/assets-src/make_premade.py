#!/usr/bin/env python3
"""Builds src/main/assets/atilt_premade, the database of built-in map packs.

The layouts are simple placeholders: rows of bars with gaps (some turned into columns), mazes,
holes and rotators, varied by a seeded random generator and by mirroring. The output is
deterministic (fixed seeds, gzip mtime 0). Before a map is stored it is checked:
- the texture order rules of ATiltGameWorld.loadVertexData (piece textures first, the stationary
  wall textures exactly 0..numStationary-1, rotator textures below numPiece);
- a grid search: the ball centre can move from its start to the goal centre without coming near a
  wall, any hole, or the circle a rotator sweeps.
Run: python3 src/main/assets-src/make_premade.py
"""
import gzip, math, os, random, sqlite3
import xml.etree.ElementTree as ET
from collections import deque

W, H, E = 480, 720, 16                 # board size, border wall thickness
BALL, HOLE, T, DEPTH = 32, 44, 14, 24  # ball and hole/goal diameters, inner wall thickness, depth
R, G = BALL // 2, 4                    # ball radius, search grid step
GW, GH = W // G, H // G
OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'assets', 'atilt_premade')
# (packId, maps): easy, medium, difficult, mazes, bonus, very easy; ids run 1..293 in this order
PACKS = [(1, 65), (2, 77), (3, 81), (4, 35), (5, 15), (6, 20)]
BORDER = [(0, 0, W, E), (0, H - E, W, E), (0, E, E, H - 2 * E), (W - E, E, E, H - 2 * E)]
FACES = ('leftTexture', 'topTexture', 'rightTexture', 'bottomTexture', 'frontTexture')

def rect_dist(px, py, r):
    x, y, w, h = r
    return math.hypot(max(x - px, 0, px - x - w), max(y - py, 0, py - y - h))

def paint(grid, rect=None, disc=None):
    """Marks the cells a ball centre may not enter: walls grown by the ball radius, discs by
    radius plus a cell."""
    if rect:
        x, y, w, h = rect
        x0, x1 = max(0, (x - R) // G), min(GW - 1, (x + w + R) // G)
        for gy in range(max(0, (y - R) // G), min(GH - 1, (y + h + R) // G) + 1):
            grid[gy * GW + x0:gy * GW + x1 + 1] = b'\1' * (x1 - x0 + 1)
    else:
        cx, cy, r = disc
        r += R + G
        for gy in range(max(0, int(cy - r) // G), min(GH - 1, int(cy + r) // G) + 1):
            for gx in range(max(0, int(cx - r) // G), min(GW - 1, int(cx + r) // G) + 1):
                if (gx * G + G / 2 - cx) ** 2 + (gy * G + G / 2 - cy) ** 2 < r * r:
                    grid[gy * GW + gx] = 1

def reach(grid, m):
    s = (m['ball'][0] + R) // G + (m['ball'][1] + R) // G * GW
    g = (m['goal'][0] + HOLE // 2) // G + (m['goal'][1] + HOLE // 2) // G * GW
    seen, todo = {s}, deque([] if grid[s] or grid[g] else [s])
    while todo:
        c = todo.popleft()
        if c == g:
            return True
        for n in (c - 1 if c % GW else -1, c + 1 if (c + 1) % GW else -1, c - GW, c + GW):
            if 0 <= n < GW * GH and not grid[n] and n not in seen:
                seen.add(n), todo.append(n)
    return False

def base_grid(m):
    grid = bytearray(GW * GH)
    for r in BORDER + m['walls']:
        paint(grid, r)
    for x, y in m['holes']:
        paint(grid, disc=(x + HOLE / 2, y + HOLE / 2, HOLE / 2 + 2))
    for cx, cy, length, *_ in m['rots']:
        paint(grid, disc=(cx, cy, math.hypot(length / 2, T / 2) + 2))
    return grid

def bars(rng, n, gap, bw, bh):
    """n bars across a bw x bh board, gaps alternating between the halves; ball top, goal bottom."""
    walls, step, odd = [], (bh - 2 * E) / (n + 1), rng.randrange(2)
    for i in range(1, n + 1):
        y, half = round(E + i * step - T / 2), (bw - 2 * E - gap) // 2
        off = rng.randrange(half)
        off = 0 if off < 48 else off
        gx = E + off if (i + odd) % 2 else bw - E - gap - off
        walls += [r for r in [(E, y, gx - E, T), (gx + gap, y, bw - E - gx - gap, T)] if r[2] > 0]
    fins = [(rng.randrange(E + 20, bw - E - 40), round(E + rng.randrange(1, n + 1) * step - T / 2),
             rng.choice((-1, 1)) * rng.randrange(40, int(step * 0.6))) for _ in range(rng.randrange(3))]
    fins = [(x, y + T, T, l) if l > 0 else (x, y + l, T, -l) for x, y, l in fins]
    ball = (rng.randrange(E + 8, bw - E - BALL - 8), E + 10)
    goal = (rng.randrange(E + 8, bw - E - HOLE - 8), bh - E - HOLE - 10)
    return {'walls': walls, 'fins': fins, 'ball': ball, 'goal': goal}

def maze(rng, cols, rows):
    xs = [E + round(i * (W - 2 * E) / cols) for i in range(cols + 1)]
    ys = [E + round(j * (H - 2 * E) / rows) for j in range(rows + 1)]
    opened, seen, stack = set(), {(0, 0)}, [(0, 0)]
    while stack:
        c, r = stack[-1]
        nb = [(c + a, r + b) for a, b in ((1, 0), (-1, 0), (0, 1), (0, -1))
              if 0 <= c + a < cols and 0 <= r + b < rows and (c + a, r + b) not in seen]
        if not nb:
            stack.pop()
        else:
            nxt = rng.choice(nb)
            seen.add(nxt), stack.append(nxt), opened.add(frozenset(((c, r), nxt)))
    walls, h = [], T // 2
    for c in range(cols):
        for r in range(rows):
            if c + 1 < cols and frozenset(((c, r), (c + 1, r))) not in opened:
                walls.append((xs[c + 1] - h, ys[r] - h, T, ys[r + 1] - ys[r] + T))
            if r + 1 < rows and frozenset(((c, r), (c, r + 1))) not in opened:
                walls.append((xs[c] - h, ys[r + 1] - h, xs[c + 1] - xs[c] + T, T))
    mid = lambda a, i, d: (a[i] + a[i + 1]) // 2 - d // 2
    return {'walls': walls, 'fins': [], 'ball': (mid(xs, 0, BALL), mid(ys, 0, BALL)),
            'goal': (mid(xs, cols - 1, HOLE), mid(ys, rows - 1, HOLE))}

def transform(m, mx, my, tr):
    def f(x, y, w, h):
        if tr:
            x, y, w, h = y, x, h, w
        return (W - x - w if mx else x, H - y - h if my else y, w, h)
    for k in ('walls', 'fins'):
        m[k] = [f(*r) for r in m[k]]
    m['ball'] = f(*m['ball'], BALL, BALL)[:2]
    m['goal'] = f(*m['goal'], HOLE, HOLE)[:2]

def add_extras(rng, m, holes, rots, pattern):
    """Adds fins, rotators and holes one at a time, keeping each only while the map stays solvable."""
    m['holes'], m['rots'] = [], []
    points = [(m['ball'][0] + R, m['ball'][1] + R, R + 30), (m['goal'][0] + HOLE / 2, m['goal'][1] + HOLE / 2, HOLE / 2 + 24)]
    for fin in m.pop('fins'):
        m['walls'].append(fin)
        if rect_dist(*points[1][:2], fin) < HOLE / 2 + 4 or not reach(base_grid(m), m):
            m['walls'].pop()
    for kind, want in (('rots', rots), ('holes', holes)):
        for _ in range(300):
            if len(m[kind]) >= want:
                break
            if kind == 'rots':
                length = rng.randrange(70, 150, 10)
                rad, cx, cy = math.hypot(length / 2, T / 2) + 6, rng.randrange(E, W - E), rng.randrange(E, H - E)
                v = rng.choice((-1, 1)) * rng.choice((30, 45, 60, 90, 120))
                item, centre = (cx, cy, length, rng.randrange(3) == 0, rng.randrange(0, 180, 15), v, pattern), (cx, cy)
            else:
                x, y = rng.randrange(E, W - E - HOLE), rng.randrange(E, H - E - HOLE)
                rad, item, centre = HOLE / 2 + 2, (x, y), (x + HOLE / 2, y + HOLE / 2)
            if any(rect_dist(*centre, r) < rad for r in BORDER + m['walls']) or \
                    any(math.dist(centre, p[:2]) < rad + p[2] for p in points):
                continue
            m[kind].append(item)
            if reach(base_grid(m), m):
                points.append((*centre, rad + (8 if kind == 'rots' else 2)))
            else:
                m[kind].pop()

def make_map(pack, i, n):
    rng = random.Random(pack * 1000 + i)
    t = (i - 1) / n
    if pack == 4 or (pack == 5 and i % 2):
        cols = 4 + int(t * 4) if pack == 4 else 4 + i % 3 // 2
        m = maze(rng, cols, round(cols * 1.45))
        transform(m, i & 1, i >> 1 & 1, False)
        add_extras(rng, m, 0 if pack == 4 else 3 + i % 3, 0, False)
        return m
    nbars, gap, holes, rots = {6: (1 + i % 2, 140, 0, 0), 1: (2 + int(t * 3), 104, 0, 0),
                               2: (2 + int(t * 3), 96, 2 + int(t * 4), 0),
                               3: (2 + int(t * 2), 88, 3 + int(t * 4), i % 3 != 0 and 1 + i % 2),
                               5: (2, 88, 5, 2)}[pack]
    tr = pack != 5 and i % 5 == 4
    m = bars(rng, max(1, nbars - tr), gap, H if tr else W, W if tr else H)
    transform(m, i & 1, i >> 1 & 1, tr)
    add_extras(rng, m, holes, rots, pack == 5)
    return m

def to_xml(m):
    tex = ['classic_edge', 'classic_piece', 'classic_piece_top'] + ['classic_rotator'] * bool(m['rots']) + \
          ['tiled_classic_board_background', 'classic_ball'] + ['classic_hole'] * bool(m['holes']) + ['classic_goal']
    dims = {'classic_edge': '16,16', 'classic_piece': '16,16', 'classic_piece_top': '16,16', 'classic_rotator': '16,16'}
    faces = lambda front, side=None: ' '.join('%s="%s"' % (f, front if f == 'frontTexture' else side or front) for f in FACES)
    inst = lambda r, extra='': '<instance position="%d,%d" dimensions="%d,%d,%d"%s/>' % (*r, extra)
    out = ['<map><textures>'] + ['<texture name="%s" dimensions="%s"/>' % (t, dims.get(t, '32,32')) for t in tex]
    out += ['</textures><board texture="tiled_classic_board_background" dimensions="%d,%d"/>' % (W, H),
            '<ball texture="classic_ball" dimensions="%d,%d" density="1.0" restitution="0.3" damping="0.1">'
            '<instance position="%d,%d"/></ball>' % (BALL, BALL, *m['ball'])]
    arms = []
    if m['rots']:
        out.append('<rotator %s>' % faces('classic_rotator'))
        for k, (cx, cy, length, cross, angle, v, pattern) in enumerate(m['rots']):
            steps = ''
            if pattern:
                vals = [(v, 90, 90 / abs(v)), (0, 0, 1), (-v, 90, 90 / abs(v)), (0, 0, 1)]
                steps = ''.join(' step%sVelocity="%s" step%sDegrees="%s" step%sDuration="%s"' % (s, a, s, b, s, round(c, 3))
                                for s, (a, b, c) in zip(('One', 'Two', 'Three', 'Four'), vals)) + ' repeatEnabled="true"'
            out.append('<instance position="%d,%d" dimensions="24,24,%d" startingAngle="%d" simpleVelocity="%d" '
                       'useVelocityPattern="%s"%s/>' % (cx - 12, cy - 12, DEPTH, angle, v, str(pattern).lower(), steps))
            a = ' attachedToRotator="%d"' % k
            arms += [inst((cx - length // 2, cy - T // 2, length, T, DEPTH - 4), a)]
            arms += [inst((cx - T // 2, cy - length // 2, T, length, DEPTH - 4), a)] if cross else []
        out.append('</rotator>')
    out += ['<wall border="true" %s>' % faces('classic_edge')] + [inst((*r, DEPTH)) for r in BORDER] + ['</wall>']
    out += ['<wall %s>' % faces('classic_piece_top', 'classic_piece')] + [inst((*r, DEPTH)) for r in m['walls']] + arms + ['</wall>']
    for kind, name in (('holes', 'hole'), ('goal', 'goal')):
        pts = m[kind] if kind == 'holes' else [m['goal']]
        if pts:
            out += ['<%s texture="classic_%s" dimensions="%d,%d">' % (name, name, HOLE, HOLE)]
            out += ['<instance position="%d,%d"/>' % p for p in pts] + ['</%s>' % name]
    return '\n'.join(out + ['</map>'])

def check_xml(text):
    """The rules of ATiltGameWorld.initializeBoardFromMap and loadVertexData."""
    d = ET.fromstring(text)
    idx = {t.get('name'): k for k, t in enumerate(d.iter('texture'))}
    temps = [(w, [i for i in w.iter('instance') if i.get('attachedToRotator') is None]) for w in d.iter('wall')]
    if all(not s for _, s in temps[1:]):
        temps = temps[:1]
    assert temps and all(s for _, s in temps), 'every remaining wall template needs a stationary wall'
    has = lambda tag: any(True for e in d.iter(tag) for _ in e.iter('instance'))
    rot = has('rotator')
    num_piece = len(idx) - 2 - has('hole') - has('goal')
    num_stat = num_piece - rot - 2 * (rot and len(temps) == 1)
    assert {idx[w.get(f)] for w, _ in temps for f in FACES} == set(range(num_stat)), 'stationary textures'
    assert all(idx[r.get(f)] < num_piece for r in d.iter('rotator') for f in FACES), 'rotator textures'
    for e in d.iter():
        for k in ('position', 'dimensions'):
            if e.get(k):
                assert all(s.isdigit() and 0 < int(s) < 32768 or k == 'position' and s == '0' for s in e.get(k).split(','))

def main():
    rows, map_id = [], 0
    for pack, n in PACKS:
        for i in range(1, n + 1):
            map_id += 1
            m = make_map(pack, i, n)
            assert reach(base_grid(m), m), (pack, i)
            check_xml(text := to_xml(m))
            rows.append((map_id, pack, i, 0, 0, 'built-in', str(i), 0, gzip.compress(text.encode('iso-8859-1'), mtime=0)))
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    os.path.exists(OUT) and os.remove(OUT)
    db = sqlite3.connect(OUT)
    db.execute('CREATE TABLE built_in_maps (_id INTEGER PRIMARY KEY, packId BIGINT NOT NULL, packIndex BIGINT NOT NULL, '
               'reservedLong BIGINT NOT NULL, creatorId BIGINT NOT NULL, creatorName TEXT NOT NULL, mapName TEXT NOT NULL, '
               'categoryFlags BIGINT NOT NULL, mapData BLOB NOT NULL)')
    db.executemany('INSERT INTO built_in_maps VALUES (?,?,?,?,?,?,?,?,?)', rows)
    db.commit(), db.close()
    print('%d maps written to %s' % (len(rows), os.path.normpath(OUT)))

if __name__ == '__main__':
    main()
