#!/usr/bin/env python3
"""Moves sources between src/main/java (built) and pending/java (held out until they compile).

  triage.py out          compile; hold out every file with an error; repeat until the build compiles
  triage.py in FILE...   bring pending files back (paths relative to the java root), then run 'out'
  triage.py try          bring every pending file back, then run 'out'
Run from the project root. Extra Maven flags: MVN_ARGS."""
import os, re, subprocess, sys

SRC, PENDING = 'src/main/java', 'pending/java'
ERROR = re.compile(r'\[ERROR\] (/\S+?\.(?:kt|java))[:\[ ]')


def move(rel, src, dst):
    os.makedirs(os.path.dirname(os.path.join(dst, rel)), exist_ok=True)
    subprocess.run(['git', 'mv', '-k', os.path.join(src, rel), os.path.join(dst, rel)], check=True)
    if not os.path.exists(os.path.join(dst, rel)):
        os.rename(os.path.join(src, rel), os.path.join(dst, rel))


def compile_errors():
    args = ['mvn', '-q', '-B', '-o', 'compile'] + os.environ.get('MVN_ARGS', '').split()
    out = subprocess.run(args, capture_output=True, text=True).stdout
    root = os.path.abspath(SRC) + '/'
    files = {m.group(1)[len(root):] for m in ERROR.finditer(out) if m.group(1).startswith(root)}
    return files, out


def hold_out():
    while True:
        files, out = compile_errors()
        if not files:
            if 'BUILD FAILURE' in out or '[ERROR]' in out:
                print(out[-4000:])
                sys.exit(1)
            print('compiles')
            return
        for f in sorted(files):
            print('out:', f)
            move(f, SRC, PENDING)


def pending_files():
    return [os.path.relpath(os.path.join(d, f), PENDING) for d, _, fs in os.walk(PENDING) for f in fs]


if __name__ == '__main__':
    cmd = sys.argv[1] if len(sys.argv) > 1 else 'out'
    if cmd == 'in':
        for f in sys.argv[2:]:
            move(f, PENDING, SRC)
    elif cmd == 'try':
        for f in pending_files():
            move(f, PENDING, SRC)
    hold_out()
