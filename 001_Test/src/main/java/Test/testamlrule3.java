/*
 * Traces an amount-over-expected-income check with fixed numbers, printing the threshold, the
 * percentage over income and, when the threshold is passed, a formatted message.
 */
package Test;

import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.entities.Entity_PrideAmlAccountInfo;
import com.rallenex.Moonlight.entities.Entity_PrideAmlTxHistory;

public class testamlrule3 {
    
    public static void main(String[] args){
        
        Double t = Double.valueOf("-60000.01");
        
        System.out.println(t+6);
        Long percentageToExceed = Long.valueOf("20");
        
	Entity_PrideAmlAccountInfo amlAccountInfo = new Entity_PrideAmlAccountInfo();
        
        amlAccountInfo.setExpectedMonthlyIncome(Double.valueOf("50000"));
        
        
        Entity_PrideAmlTxHistory transaction = new Entity_PrideAmlTxHistory();
        transaction.setAmount(Double.valueOf("70000"));

	 // Long 20 unboxes, so (100+20)/100.0 is 1.2, and 1.2 * 50000 gives a threshold of 60000.
	 double amountToExceed = ((100+percentageToExceed)/100.0)*amlAccountInfo.getExpectedMonthlyIncome();
         double d = ((100+percentageToExceed)/100.0);
	 System.out.println("Amount to exceed is "+d);
         System.out.println("Amount to exceed is "+amountToExceed);
         // The percentage is measured against income, not the threshold: (70000-50000)*100/50000 =
         // 40.
         double exceededPercentage = ((transaction.getAmount()-amlAccountInfo.getExpectedMonthlyIncome())*100.0)/amlAccountInfo.getExpectedMonthlyIncome();
	 System.out.println("Exceeded percentage is "+exceededPercentage );
	 // 70000 > 60000, so the message is printed with "by 40.0%".
	 if(transaction.getAmount()>amountToExceed){
		 System.out.println("Transaction amount "+Utils.formatAmount(transaction.getAmount()+"")+" exceeds expected monthly income of "+
                         Utils.formatAmount(amlAccountInfo.getExpectedMonthlyIncome()+"")
		                 +" by "+exceededPercentage +"% ");
 	}
        
        
        
        
        
        
        
    }
    
}
