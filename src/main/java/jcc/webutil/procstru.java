package jcc.webutil;

/**
 * One command entry of a web page: the CLI command (arg), the first reply line to read (endpt0),
 * the reply text that marks a failure (fail), what the entry shows (imp), a marker or count the
 * parser uses (ref) and the comma list of attributes shown (Attrs).
 */
public class procstru {
	private String m_arg;
	private String m_endpt0;
	private String m_fail;
	private String m_imp;
	private String m_ref;
	private String m_Attrs;

	public procstru(String m_arg, String m_endpt0, String m_fail, String m_imp, String m_ref, String m_Attrs) {
		this.m_arg = m_arg;
		this.m_endpt0 = m_endpt0;
		this.m_fail = m_fail;
		this.m_imp = m_imp;
		this.m_ref = m_ref;
		this.m_Attrs = m_Attrs;
	}

	public String getM_arg() {
		return m_arg;
	}

	public String getM_endpt0() {
		return m_endpt0;
	}

	public String getM_fail() {
		return m_fail;
	}

	public String getM_imp() {
		return m_imp;
	}

	public String getM_ref() {
		return m_ref;
	}

	public String getM_Attrs() {
		return m_Attrs;
	}
}
