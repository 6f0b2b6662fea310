// Stand-in for the Flutter embedding (the host program, served by no registry here): each intent
// extra becomes a switch, "--key=true|false" for a boolean and a bare "--key" otherwise.
package io.flutter.embedding.engine;

import android.content.Intent;
import android.os.Bundle;
import java.util.LinkedHashSet;
import java.util.Set;

public class FlutterShellArgs {
    private final Set<String> args = new LinkedHashSet<>();

    public FlutterShellArgs(String[] args) {
        for (String arg : args) {
            this.args.add(arg);
        }
    }

    public static FlutterShellArgs fromIntent(Intent intent) {
        FlutterShellArgs shellArgs = new FlutterShellArgs(new String[0]);
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                shellArgs.add(value instanceof Boolean ? "--" + key + "=" + value : "--" + key);
            }
        }
        return shellArgs;
    }

    public void add(String arg) {
        args.add(arg);
    }

    public void remove(String arg) {
        args.remove(arg);
    }

    public String[] toArray() {
        return args.toArray(new String[0]);
    }
}
