/*
 * Wraps a Scanner so a parser can step back over tokens. Each scanned token is copied into a Pos
 * node of a doubly linked chain, and pos marks the current node. Moving forward scans only when no
 * next node exists yet, so tokens that are visited again are replayed from the chain.
 */
package biz.zalratro.sql;

import java.sql.SQLException;

public class TokensBuffer {
	
	static class Pos {
    final  Tokens token;
    final  String sval;
    final double nval;
    final  int col;
    final int line;
    
    final Pos prev;
    Pos next = null;
  	
    Pos(Scanner s, Pos prev) {
  		this.token = s.token();
  		this.sval = s.sval();
  		this.nval = s.nval();
  		this.col = s.col();
  		this.line = s.line();
  		this.prev = prev;
    }
    
    /**
     * The scanner advances only on the first call, and its state is copied right after; tokens
     * taken by other code that advances the wrapped scanner never enter the chain.
     */
    Pos next(Scanner s) throws SQLException {
      if (next == null) {
      	s.nextToken();
        next = new Pos(s, this);
      }
      return next;
    }
    
    Pos prev() {
      return prev;
    }
  }
	
  private Pos pos;
  private final Scanner s;
  
  public TokensBuffer(Scanner s) {
  	this.s = s;
  	pos = new Pos(s, null);
  }
  
  public String getSourceBuffer() {
    return s.getSourceBuffer();
  }
	
  /**
   * Affects only tokens not yet scanned, because nodes already in the chain keep what they
   * captured.
   */
  public void setReturnCommentsFlag(boolean f) {
    s.setReturnCommentsFlag(f);
  }
	
	public Tokens token() {
		return pos.token;
	}	
  public double nval() {
    return pos.nval;
  }
	public String sval() {
		return pos.sval;
	}
	public int col() {
		return pos.col;
	}
  public int line() {
    return pos.line;
  }	
	public Tokens nextToken() throws SQLException {		
		return (pos = pos.next(s)).token;
	}
	/**
	 * Needs a previous token: at the first node prev is null, and pos would become null.
	 */
	public Tokens back() {
		return (pos = pos.prev()).token;
	}	
	/**
	 * Scans and caches the next token if needed, then restores the current position.
	 */
	public Tokens lookAhead() throws SQLException {
		Tokens t = nextToken();
		back();
		return t;
	}
}
