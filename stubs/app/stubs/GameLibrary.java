/*
 * Java side of the stand-in for the native game library (stubs/native/game.c): the calls the
 * game received through JniHelp's natives, with their values, in order.
 */
package stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameLibrary {
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	static void record(String call) {
		System.out.println("[game] " + call);
		calls.add(call);
	}
}
