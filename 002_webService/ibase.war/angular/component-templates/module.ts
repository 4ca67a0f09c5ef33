import { NgModule } from '@angular/core';
import { CommonModule } from '@angular/common';
import { FormsModule } from '@angular/forms';
import { HttpClientModule } from '@angular/common/http';
import { <COMP_NAME> } from '<COMP_PATH>';
import { <SERVICE_COMP_NAME> } from '<SERVICE_COMP_PATH>';

@NgModule({
  declarations: [<COMP_NAME>],
  imports: [CommonModule, FormsModule, HttpClientModule],
  providers: [<SERVICE_COMP_NAME>],
  exports: [<COMP_NAME>]
})
export class <MODULE_PATH> {}
