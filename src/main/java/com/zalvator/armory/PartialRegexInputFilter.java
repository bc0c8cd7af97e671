package com.zalvator.armory;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lets an edit through only while the field's whole resulting text matches the mask, or could still grow
 * into a match; any other edit is dropped and the text stays as it was.
 */
public class PartialRegexInputFilter implements InputFilter
{
    private final Pattern pattern;

    public PartialRegexInputFilter(String mask)
    {
        pattern = Pattern.compile(mask);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        Matcher matcher = pattern.matcher(result);
        // hitEnd: the match failed only because the text ran out, so more typing may still match.
        if (matcher.matches() || matcher.hitEnd())
        {
            return null;
        }
        return dest.subSequence(dstart, dend);
    }
}
