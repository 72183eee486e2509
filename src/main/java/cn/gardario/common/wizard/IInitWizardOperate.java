/*
 * One unit of start-up work, which InitWizardCenter runs by calling initialization().
 */
package cn.gardario.common.wizard;

public interface IInitWizardOperate {

	public void initialization();
}
