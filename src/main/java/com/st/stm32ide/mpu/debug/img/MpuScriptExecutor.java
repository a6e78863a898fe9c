package com.st.stm32ide.mpu.debug.img;

import com.st.stm32ide.common.utils.process.ProcessWrapper;

import java.io.IOException;
import java.util.List;

/**
 *  Simple class for executing a shell script in Java
 */
public class MpuScriptExecutor {
	
	int result;

    /**
     * Runs the command inside the constructor and blocks until it ends. The first element is the
     * program and the rest are its arguments.
     */
    public MpuScriptExecutor( List<String> command ) throws IOException, InterruptedException {

        System.out.println( "Executing : " + command );

        long startTime= System.currentTimeMillis();
        
        // Create an instance of the command executor, and specify the command
        // to run. The command is itself a list of strings
        ProcessWrapper commandExecutor= new ProcessWrapper( command );

        result= commandExecutor.execute();

        long endTime= System.currentTimeMillis();
        // Integer division truncates, so 1999 ms prints as 1 second.
        System.out.printf( "Duration %d seconds \n", (endTime - startTime) / 1000 );
        
        String stdout= commandExecutor.getProcessStdOut();
        String stderr= commandExecutor.getProcessStdErr();

        // Now display the results
        System.out.println( "The numeric result of the command was: " + result );
        System.out.println( "STDOUT:" );
        System.out.println( stdout );
        System.out.println( "STDERR:" );
        System.out.println( stderr );
    }
	
	public int getResult() {
        return result;
    }

}
