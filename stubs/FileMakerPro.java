/*
 * Stand-in for FileMaker Pro, which can't run here. It does the host's part
 * only: it loads the plug-in classes named on its command line through the
 * Java bridge (FMPluginBroker), reads lines "FUNCTION-NAME parameters" from
 * standard input, hands each to the bridge as External() would, prints the
 * result (FileMaker's \r line breaks shown as new lines) and unloads the
 * plug-ins at the end of input.
 *
 *   java -cp <classes and dependencies> stubs/FileMakerPro.java com.synonex.fmplugin.net.NetTools ...
 */
import com.synonex.fm.FMPluginBroker;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class FileMakerPro {

	public static void main(String[] args) throws Exception {
		for (int i = 0; i < args.length; i++)
			FMPluginBroker.loadPlugin(args[i]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().length() == 0)
				continue;
			int space = line.indexOf(' ');
			String function = (space < 0) ? line : line.substring(0, space);
			String parameters = (space < 0) ? "" : line.substring(space + 1);
			System.out.println(FMPluginBroker.callFunction(function, parameters).replace('\r', '\n'));
		}
		FMPluginBroker.shutdown();
	}
}
