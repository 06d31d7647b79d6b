package com.melsato.amplicons.cli.reportalign;

import com.melsato.amplicons.project.Amplicon;
import com.melsato.analysis.AlignGroupParserBase;
import com.melsato.analysis.AlignLine;

import java.io.IOException;
import java.util.Collection;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Iterates over the align lines of a parser, passing through only those
 * whose amplicon is one of the given amplicons (lines without an amplicon
 * are passed through as well).  The parser is closed once input runs out.
 */
class AmpliconFilteredAlignGroupParser implements FileInputIterator<AlignLine>{
	private final Log log = LogFactory.getLog(this.getClass());
	
	private final AlignGroupParserBase parser;
	private boolean hasNextItem = false;
	private AlignLine nextItem = null;
	
	private final Collection<Amplicon> amplicons;
	
	private long linesProcessed = 0;
	private long linesSkipped = 0;

	public AmpliconFilteredAlignGroupParser(
	  AlignGroupParserBase parser,
	  Collection<Amplicon> amplicons)
	{
		super();
		
		this.parser = parser;
		this.amplicons = amplicons;
		
		// The check runs after the fields are assigned, and calcNext iterates over this
		// collection, so a null collection fails there when assertions are off.
		assert(null != amplicons) : "You must pass a Collection<Amplicon>!";
		
		// This primes the look-ahead, so hasNext is accurate before the first next call and an
		// empty input closes the parser right away.
		calcNext();
	}
	
	@Override
	public boolean hasNext() {
		return this.hasNextItem;
	}

	@Override
	public AlignLine next() {
		final AlignLine ret = this.nextItem;

		// The item is fetched before checking ret, so calling next at the end still runs calcNext,
		// and close, again before throwing.
		calcNext();
		
		if (null == ret) {
			throw new NoSuchElementException();
		}
		
		return ret;
	}

	/**
	 * Whether the candidate is one of the amplicons to pass through
	 * (compared by identity).
	 */
	private boolean thisAmpliconMustBeProcessed(Amplicon candidate) {
		boolean result = false;
		for (Amplicon amplicon : this.amplicons) {
			// Matching is by reference, so an equal but distinct Amplicon instance is skipped.
			if (amplicon == candidate){
				result = true;
				break;
			}
		}
		return result;
	}
	
	
	private void calcNext() {
		this.hasNextItem = false;
	
		try {
			AlignLine alignLine;
			
			// walk alignment lines, examining each for amplicon match
			while(
			  null != (alignLine=this.parser.nextAlignLine()) &&
			  null != alignLine.getMeta().getAmplicon() &&
			  !thisAmpliconMustBeProcessed(alignLine.getMeta().getAmplicon())) {
				
			  ++this.linesSkipped;
			}
			
			// This is incremented once per call, including the final call that finds no line.
			++this.linesProcessed;
			if (null != alignLine) {
			  this.hasNextItem = true;
			}
			
			this.nextItem = alignLine;
		} catch (IOException e) {
			this.hasNextItem = false;

			this.log.error("Iteration over paser failed.", e);

			throw new NoSuchElementException(e.getMessage());
		} finally {
			// The parser is closed once input is exhausted or reading fails. close can run more
			// than once, for example from a later next or from a caller.
			if (!this.hasNextItem) {
				close();
			}
		}
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}


	@Override
	public final void close() {
		this.log.info("Lines processed, skipped and total lines by FilteredAlignGroupParser: "+
		  this.linesProcessed+", "+
		  this.linesSkipped+", "+
		  (this.linesProcessed+this.linesSkipped)+".");

		this.parser.close();
	}
}
