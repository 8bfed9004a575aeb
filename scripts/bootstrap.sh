#!/usr/bin/env bash
# Prepares what plain Maven can't do for an Android app (no Android SDK, no Gradle):
#  1. installs the tiny "aar" ArtifactHandler build extension (scripts/aar-handler) into ~/.m2;
#  2. resolves the dependencies, writing each AAR's classes.jar (+ libs/*.jar) as ~/.m2/.../A-V.jar,
#     and an empty jar for POM-only artifacts, until resolution passes;
#  3. copies the AARs' res folders (with three clean-ups for aapt v1) and runs aapt:
#     target/generated-sources/r (R.java, app + libraries) and target/resources.ap_ (for Robolectric).
# Needs: Debian packages aapt and android-framework-res. Idempotent; fast when nothing changed.
set -euo pipefail
cd "$(dirname "$0")/.."
M2=$HOME/.m2/repository   # Maven's default local repository (the pom's -Xplugin path assumes it too)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
B=target/bootstrap
mkdir -p $B

# 1. The build extension (the pom loads it under <build><extensions>).
EXT=$M2/com/syrinix/build/aar-handler/1.0
if [ ! -f $EXT/aar-handler-1.0.jar ] || [ scripts/aar-handler/META-INF/plexus/components.xml -nt $EXT/aar-handler-1.0.jar ]; then
  mkdir -p $EXT
  jar cf $EXT/aar-handler-1.0.jar -C scripts/aar-handler META-INF
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>com.syrinix.build</groupId><artifactId>aar-handler</artifactId><version>1.0</version></project>' > $EXT/aar-handler-1.0.pom
fi

# 2. Resolve; each round turns the AARs Maven could not find as jars into jars.
STAMP=$(cat pom.xml scripts/bootstrap.sh | sha1sum | cut -c1-40)
if [ "$(cat $B/deps.stamp 2>/dev/null)" != "$STAMP" ] || [ ! -f $B/deps.txt ]; then
  for round in $(seq 1 15); do
    if mvn -B -q dependency:list -DoutputAbsoluteArtifactFilename=true -DoutputFile=$B/deps.txt > $B/resolve.log 2>&1; then
      echo "$STAMP" > $B/deps.stamp; break
    fi
    missing=$(grep -o 'could not be resolved: .*' $B/resolve.log | sed 's/: \(Could not find\|Failure to find\).*//' \
      | grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[A-Za-z0-9_.-]+' | sort -u || true)
    if [ -z "$missing" ] || [ "$round" = 15 ]; then cat $B/resolve.log; echo "bootstrap: resolution failed" >&2; exit 1; fi
    echo "bootstrap round $round: $(echo "$missing" | wc -l) AARs to convert"
    aars=""
    for m in $missing; do
      IFS=: read -r g a _ v <<< "$m"; d=$M2/${g//.//}/$a/$v
      if grep -q '<packaging>pom</packaging>' $d/$a-$v.pom 2>/dev/null; then
        (cd $B && rm -rf empty && mkdir empty && jar cf "$d/$a-$v.jar" -C empty .)   # POM-only artifact
      else
        aars+="<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type>"
        aars+="<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
      fi
    done
    if [ -n "$aars" ]; then
      mkdir -p $B/fetch
      echo "<project><modelVersion>4.0.0</modelVersion><groupId>tmp</groupId><artifactId>fetch</artifactId><version>1</version><dependencies>$aars</dependencies></project>" > $B/fetch/pom.xml
      mvn -B -q -f $B/fetch/pom.xml dependency:resolve > $B/fetch.log 2>&1 || { cat $B/fetch.log; exit 1; }
    fi
    for m in $missing; do
      IFS=: read -r g a _ v <<< "$m"; d=$M2/${g//.//}/$a/$v
      [ -f $d/$a-$v.aar ] || continue
      rm -rf $B/x && mkdir -p $B/x/c && (cd $B/x && jar xf $d/$a-$v.aar)
      for l in $B/x/classes.jar $B/x/libs/*.jar; do [ -f "$l" ] && (cd $B/x/c && jar xf "../${l#$B/x/}"); done
      jar cfM $d/$a-$v.jar -C $B/x/c .
    done
  done
fi

# 3. Library res for aapt v1, with clean-ups, then aapt.
GEN=target/generated-sources/r
OUT=target/resources.ap_
if [ ! -f $OUT ] || [ $B/deps.txt -nt $OUT ] || [ src/main/AndroidManifest.xml -nt $OUT ] || [ -n "$(find src/main/res -newer $OUT | head -1)" ]; then
  rm -rf $B/libres $GEN $OUT && mkdir -p $B/libres $GEN
  aapt dump resources $FRAMEWORK | grep -oE 'android:attr/[A-Za-z0-9_]+' | sed 's|android:attr/||' | sort -u > $B/framework-attrs.txt
  python3 - "$B" <<'PY'
import os, re, shutil, sys, zipfile
b = sys.argv[1]
known = set(open(f"{b}/framework-attrs.txt").read().split())
pkgs, dirs, acts = [], [], []
for line in open(f"{b}/deps.txt"):
    m = re.search(r'(/\S+)\.jar\b', line)
    if not m or not os.path.exists(m.group(1) + ".aar"):
        continue
    z = zipfile.ZipFile(m.group(1) + ".aar")
    lman = z.read("AndroidManifest.xml").decode()
    pkg = re.search(r'package="([^"]+)"', lman).group(1)
    # library activities (ui-test-manifest's ComponentActivity, for createComposeRule) as a manifest merge would
    acts += [a for a in re.findall(r'<activity\b[^>]*?/>|<activity\b[^>]*[^/]>.*?</activity>', lman, re.S) if "${" not in a]
    if pkg not in pkgs:
        pkgs.append(pkg)
    out = f"{b}/libres/{m.group(1).split('/repository/')[-1].replace('/', '_')}"
    names = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
    for n in names:
        folder = n.split("/")[1]
        v = re.search(r'-v(\d+)(-|$)', folder)
        if v and int(v.group(1)) >= 30:   # attributes unknown to the API 29 framework apk
            continue
        data = z.read(n)
        if folder.startswith("values") and n.endswith(".xml"):
            s = data.decode("utf-8")
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', s)
            s = re.sub(r'<attr name="android:(\w+)"\s*/>',
                       lambda a: a.group(0) if a.group(1) in known else "", s)
            data = s.encode("utf-8")
        os.makedirs(os.path.dirname(f"{out}/{n}"), exist_ok=True)
        open(f"{out}/{n}", "wb").write(data)
    if names:
        dirs.append(f"{out}/res")
# The manifest inside resources.ap_ (read by Robolectric only) gets the library activities.
# aapt v1 knows API 29's foregroundServiceType flags only (microphone etc. came later): a copy without the others.
api29 = {"dataSync", "mediaPlayback", "phoneCall", "location", "connectedDevice", "mediaProjection"}
def fgs(m):
    kept = [f for f in m.group(1).split("|") if f in api29]
    return f'android:foregroundServiceType="{"|".join(kept)}"' if kept else ""
man = open("src/main/AndroidManifest.xml").read()
man = man.replace("</application>", "".join(f"    {a}\n" for a in acts) + "    </application>")
open(f"{b}/AndroidManifest.xml", "w").write(re.sub(r'android:foregroundServiceType="([^"]*)"', fgs, man))
open(f"{b}/packages.txt", "w").write(":".join(pkgs))
open(f"{b}/resdirs.txt", "w").write("\n".join(dirs))
PY
  args=(); while read -r d; do [ -d "$d" ] && args+=(-S "$d"); done < $B/resdirs.txt
  aapt package -f -m --auto-add-overlay --no-version-vectors --non-constant-id \
    -M $B/AndroidManifest.xml -I $FRAMEWORK -S src/main/res "${args[@]}" \
    --extra-packages "$(cat $B/packages.txt)" -J $GEN -F $OUT
  # core's code reads R.styleable.ColorStateListItem_android_lStar (attr dropped above): point it at app:lStar.
  for r in $(grep -rl 'ColorStateListItem_lStar = ' $GEN); do
    sed -i 's/^\(\s*public static int ColorStateListItem_lStar = \(.*\);\)$/\1\n        public static int ColorStateListItem_android_lStar = \2;/' "$r"
  done
  echo "bootstrap: aapt made $OUT and R.java for $(tr ':' '\n' < $B/packages.txt | wc -l) library packages"
fi
