package Test;

import com.rallenex.Moonlight.Core.CoreObject;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.Utils;

public class pcorrtest {

		public static void main(String[] args) {
		 
	        new CoreObject(new MoonlightContext());
	        // The phone number sits between two slash-separated parts. Only the return message is
	        // printed.
	        String Ph="22685/256700123456/5656";
	        System.out.println(Utils.extractPhone(Ph).getReturnMessage());
		}
	}
