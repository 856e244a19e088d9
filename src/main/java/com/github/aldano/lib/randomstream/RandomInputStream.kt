package com.github.aldano.lib.randomstream

import java.io.InputStream
import java.util.Random

/**
 * inputstream that produces an endless sequence of random byte values.
 */
class RandomInputStream(val random:Random = Random()):InputStream()
{
    /**
     * returns a random value in the range 0..255.
     */
    override fun read(): Int
    {
        // assemble the result one random bit at a time
        val numRandomBits = 8
        var result = 0x0
        for (bitIndex in 1..numRandomBits)
        {
            val bit = if (random.nextBoolean()) 0x1 else 0x0
            // Each step shifts left and appends one bit, so 8 bits stay within 0..255; for
            // example, bits 1,0,1 give 0b101 = 5.
            result = (result shl 0x1) or bit
        }
        return result
    }
}
